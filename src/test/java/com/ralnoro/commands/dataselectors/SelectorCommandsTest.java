package com.ralnoro.commands.dataselectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.dataselectors.DataSelectorInterface;
import com.ralnoro.dataselectors.calculations.percent.FractionalItemInfo;
import com.ralnoro.dataselectors.calculations.percent.PercentCalculationsSelectorInterface;
import com.ralnoro.dataselectors.sort.SortSelectorInterface;
import com.ralnoro.dataselectors.totals.OLAPTotalsSelectorInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataService;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.ShopMaps;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContext;
import com.ralnoro.storage.iquery.BusinessQueryToOLAPDataSetAdapter;
import com.ralnoro.storage.iquery.BusinessQueryToTableModelAdapter;
import com.ralnoro.swing.visuals.dataselectors.sort.SortedItem;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.junit.Test;

/**
 * The selector commands as a viewer runs them: SHOW hands the selector its model, the user's
 * choice is set, COMMIT (or CANCEL) ends the selector. The queries are made on small
 * information maps over the example repository.
 */
public class SelectorCommandsTest {

    /** The viewer's dialog: it only keeps the model that the command hands it. */
    static class Dialog implements DataSelectorInterface {
        Object model;
        public Object getSelectorModel() { return model; }
        public void setSelectorModel(Object model) { this.model = model; }
        public void setVisible(boolean visible) { }
    }

    /** A query on the cube SALES: Geography on rows, Amount on columns. */
    static DataSelection salesQuery() throws Exception {
        InformationMapImpl map = (InformationMapImpl) InformationMapImpl.newInformationMap(
            new IntelligentQueryMetadataService(), new UserContext("tester", Locale.US).getSessionContext());
        DataSourceCube cube = map.newDataSourceCube("ExampleApp - Logical OLAP Server", "ExampleSchema", "SALES");
        map.addDataSource(cube);
        DataSelection query = DataSelectionFactory.newDataSelection(map);
        List items = map.newDataItems(cube);
        for (int i = 0; i < items.size(); i++) {
            DataItem item = (DataItem) items.get(i);
            map.addBusinessItem((BusinessItem) item);
            query.addResultItem(item, item.getLabel().equals("Amount") ? Role.COLUMN : Role.ROW);
        }
        return query;
    }

    /** A query on the table ORDERS of the library SHOP: each column is a column of the result. */
    static DataSelection ordersQuery() throws Exception {
        IntelligentQueryMetadataService service = new IntelligentQueryMetadataService();
        SessionContextInterface session = new UserContext("tester", Locale.US).getSessionContext();
        InformationMapImpl map = (InformationMapImpl) InformationMapImpl.newInformationMap(service, session);
        SoftwareServer server = (SoftwareServer) service.getSoftwareServers(session,
            Collections.singletonList(SASWorkspaceServer.class)).get(0);
        DataSourceTable orders = map.newDataSourceTable(server.getLabel(), "Example Shop", "ORDERS");
        map.addDataSource(orders);
        DataSelection query = DataSelectionFactory.newDataSelection(map);
        List items = map.newDataItems(orders);
        for (int i = 0; i < items.size(); i++) {
            map.addBusinessItem((BusinessItem) items.get(i));
            query.addResultItem((DataItem) items.get(i), Role.COLUMN);
        }
        return query;
    }

    static void run(BaseSelectorCommand command, String mode) {
        command.setMode(mode);
        command.execute(null);
    }

    @Test
    public void sortChosenInTheSelectorIsWrittenToTheQuerysSort() throws Exception {
        DataSelection query = ordersQuery();
        BusinessQueryToTableModelAdapter table = new BusinessQueryToTableModelAdapter(query);
        SortCommand command = new SortCommand("sort");
        Object[] columns = showSort(command, table);

        command.setSortByChoiceBox(indexOf(columns, "Amount"));
        command.setSortByRadioBox("DESCENDING");
        // a then-by that repeats the sort-by column is dropped
        command.setThenByChoiceBox(new String[] { indexOf(columns, "Amount"), indexOf(columns, "Order Id") });
        command.setThenByRadioBox(new String[] { null, null });
        run(command, BaseSelectorCommand.COMMIT);
        assertTrue(command.isContentsChanged());
        List sort = query.getSortOrderPrecedence();
        assertEquals("[Amount, Order Id]", sort.toString());
        assertEquals(DataItemActionType.SORT_DESCENDING, ((DataItem) sort.get(0)).getSortDirection());
        assertEquals(DataItemActionType.SORT_ASCENDING, ((DataItem) sort.get(1)).getSortDirection());
        // the table ran the sorted query: customers 3, 1, 2 by their amounts 210.00, 200.50, 35.25
        assertEquals("3 1 2", table.getValueAt(0, 1) + " " + table.getValueAt(1, 1) + " " + table.getValueAt(2, 1));

        // "None" clears the sort
        command.setSortByChoiceBox("None");
        command.setThenByChoiceBox(null);
        run(command, BaseSelectorCommand.COMMIT);
        assertEquals(DataItemActionType.SORT_NONE, ((DataItem) sort.get(0)).getSortDirection());
    }

    /**
     * A sort on an item of the query that is not in its result: the selector lists the items by
     * label, the item becomes hidden and sorts the rows, and the sort stays when the table is
     * refreshed and when the query runs again.
     */
    @Test
    public void sortOnItemOutsideTheResultIsKeptAcrossRefresh() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        DataSelection query = DataSelectionFactory.newDataSelection(map);
        String[] labels = { "Name", "Country", "Amount" };
        for (int i = 0; i < labels.length; i++) {
            DataItemReference item = query.newDataItemReference(ShopMaps.item(map, labels[i]));
            query.addBusinessItem(item);
            if (i < 2) {
                query.addResultItem(item, Role.COLUMN);
            }
        }
        BusinessQueryToTableModelAdapter table = new BusinessQueryToTableModelAdapter(query);
        SortCommand command = new SortCommand("sort");
        Object[] columns = showSort(command, table);
        assertEquals("[Name, Country, Amount]", java.util.Arrays.asList(columns).subList(0, 3).toString());

        command.setSortByChoiceBox(indexOf(columns, "Amount"));
        command.setSortByRadioBox("DESCENDING");
        run(command, BaseSelectorCommand.COMMIT);
        DataItem amount = (DataItem) query.getSortOrderPrecedence().get(0);
        assertEquals(Role.HIDDEN, query.getResultItemRole(amount));
        assertEquals("Carla Diaz|Ann Baker|Bo Chen|", names(table));
        assertEquals(2, table.getColumnCount());

        table.refreshBusinessQuery(query);
        assertEquals("[Amount]", query.getSortOrderPrecedence().toString());
        assertEquals(DataItemActionType.SORT_DESCENDING, amount.getSortDirection());
        assertEquals("Carla Diaz|Ann Baker|Bo Chen|", names(new BusinessQueryToTableModelAdapter(query)));
    }

    /** A table that the viewer discards after showing its sort selector is not kept by the selector's model. */
    @Test
    public void discardedTableIsNotKeptBySortSelector() throws Exception {
        BusinessQueryToTableModelAdapter table = new BusinessQueryToTableModelAdapter(ordersQuery());
        SortCommand command = new SortCommand("sort");
        showSort(command, table);
        run(command, BaseSelectorCommand.CANCEL);
        WeakReference discarded = new WeakReference(table);
        table = null;
        command = null;
        for (int i = 0; i < 20 && discarded.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(discarded.get());
    }

    /** Shows the sort selector on the table; the items that it offers. */
    private static Object[] showSort(SortCommand command, BusinessQueryToTableModelAdapter table) {
        Dialog dialog = new Dialog();
        command.setModel(table);
        command.setSelector(dialog);
        run(command, BaseSelectorCommand.SHOW);
        return ((SortSelectorInterface) dialog.model).getAllItems();
    }

    private static String names(BusinessQueryToTableModelAdapter table) {
        StringBuilder sb = new StringBuilder();
        for (int row = 0; row < table.getRowCount(); row++) {
            sb.append(table.getValueAt(row, 0)).append('|');
        }
        return sb.toString();
    }

    private static String indexOf(Object[] columns, String name) {
        for (int i = 0; i < columns.length; i++) {
            if (((SortedItem) columns[i]).getName().equals(name)) {
                return String.valueOf(i);
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void totalsChosenInTheSelectorAreCommittedToTheQuery() throws Exception {
        DataSelection query = salesQuery();
        TotalsCommand command = new TotalsCommand("totals");
        Dialog dialog = new Dialog();
        command.setModel(new BusinessQueryToOLAPDataSetAdapter(query));
        command.setSelector(dialog);
        run(command, BaseSelectorCommand.SHOW);
        assertFalse(((OLAPTotalsSelectorInterface) dialog.model).rowTotals());

        command.setRowTotals("1");
        command.setColumnSubtotals("1");
        command.setTotalsPosition("B");
        run(command, BaseSelectorCommand.COMMIT);
        assertTrue(command.isContentsChanged() && command.isComplete());
        // the row boxes set the totals of the column role, and the column boxes those of the row role
        assertEquals("AXISTOTAL", query.getTotalType(Role.COLUMN));
        assertEquals("SUBTOTAL", query.getTotalType(Role.ROW));
        assertEquals(BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT, query.getTotalLocation());

        // the flags went back to their defaults: a commit without a choice turns the totals off
        run(command, BaseSelectorCommand.COMMIT);
        assertEquals("TOTAL_NONE", query.getTotalType(Role.COLUMN));
        assertEquals("TOTAL_NONE", query.getTotalType(Role.ROW));

        // a table has one total only: the grand total of its columns
        DataSelection orders = ordersQuery();
        command.setModel(new BusinessQueryToTableModelAdapter(orders));
        run(command, BaseSelectorCommand.SHOW);
        command.setColumnTotals("1");
        command.setRowTotals("1");
        run(command, BaseSelectorCommand.COMMIT);
        assertEquals("GRANDTOTAL", orders.getTotalType(Role.COLUMN));
        assertEquals("TOTAL_NONE", orders.getTotalType(Role.ROW));
    }

    @Test
    public void percentOfTotalChosenInTheSelectorIsAddedToTheQuery() throws Exception {
        DataSelection query = salesQuery();
        PercentCalculationsCommand command = new PercentCalculationsCommand("percent", true);
        Dialog dialog = new Dialog();
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(query);
        command.setModel(dataSet);
        command.setSelector(dialog);
        run(command, BaseSelectorCommand.SHOW);
        PercentCalculationsSelectorInterface selector = (PercentCalculationsSelectorInterface) dialog.model;
        assertEquals(Collections.singleton("Amount"), selector.getNumerators().keySet());

        FractionalItemInfo percent = new FractionalItemInfo();
        percent.setNumeratorId("Amount");
        percent.setDenominatorType(1);
        percent.setLabel("Amount %");
        selector.getFractionalItems().add(percent);
        run(command, BaseSelectorCommand.COMMIT);
        List columns = query.getResultItems(Role.COLUMN);
        assertEquals(2, columns.size());
        DataItem added = (DataItem) columns.get(1);
        assertEquals("Amount %", added.getLabel());
        FractionOfTotalExpression expression = (FractionOfTotalExpression) added.getExpression();
        assertEquals("Amount", expression.getNumerator().getLabel());
        // a percent of the grand total needs the totals of both axes
        assertEquals("AXISTOTAL", query.getTotalType(Role.ROW));
        assertEquals("AXISTOTAL", query.getTotalType(Role.COLUMN));
        // the item is a calculated member of the MDX: each country's share of the grand total,
        // with the grand total's row that the totals add
        assertArrayEquals(new Object[] { 235.75, 235.75 / 445.75, 210.0, 210 / 445.75, 445.75, 1.0 },
            dataSet.getCells(0, dataSet.getCellCount() - 1));

        // the item the user takes out of the list leaves the query
        run(command, BaseSelectorCommand.SHOW);
        ((PercentCalculationsSelectorInterface) dialog.model).getFractionalItems().clear();
        run(command, BaseSelectorCommand.COMMIT);
        assertEquals(1, query.getResultItems(Role.COLUMN).size());
    }

    @Test
    public void dataItemSelectorCommitsMovedItemsAndCancelLeavesTheQuery() throws Exception {
        DataSelection query = salesQuery();
        DataItemSelectorCommand command = new DataItemSelectorCommand("items");
        command.setModel(new BusinessQueryToOLAPDataSetAdapter(query));
        command.setSelector(new Dialog());

        swapRowsAndColumns(command);
        run(command, BaseSelectorCommand.CANCEL);
        assertEquals("[Geography]", query.getResultItems(Role.ROW).toString());
        assertEquals(0, query.getObjects(false, DataItem.class).size());

        swapRowsAndColumns(command);
        run(command, BaseSelectorCommand.COMMIT);
        assertEquals("Amount", ((DataItem) query.getResultItems(Role.ROW).get(0)).getLabel());
        assertEquals("Geography", ((DataItem) query.getResultItems(Role.COLUMN).get(0)).getLabel());

        // a layout the query rejects (no item left on columns) is rolled back, with the reason
        run(command, BaseSelectorCommand.SHOW);
        move(command, "column", "row");
        run(command, BaseSelectorCommand.COMMIT);
        assertTrue(command.getEventInfo().get("data") != null);
        assertEquals(1, query.getResultItems(Role.COLUMN).size());
    }

    private static void swapRowsAndColumns(DataItemSelectorCommand command) {
        run(command, BaseSelectorCommand.SHOW);
        move(command, "row", "column");
        move(command, "column", "row");
    }

    /** The first item of one role moved to the other, as the selector's page posts it. */
    private static void move(DataItemSelectorCommand command, String from, String to) {
        command.setRole(from);
        command.setAction(DataItemSelectorCommand.MOVE_ITEMS);
        command.setSelectedIndexes(new String[] { "0" });
        command.setData(to);
        run(command, BaseSelectorCommand.PROCESS);
    }
    /** A percent of the grand total widens subtotals to all totals, also when the query's total type came in as text. */
    @Test
    public void percentOfTotalWidensSubtotalsReadFromText() throws Exception {
        DataSelection query = salesQuery();
        // the total type as a viewer reads it from its request: equal text, not the same string
        query.setTotalType(new StringBuffer("SUBTOTAL").toString(), Role.COLUMN);
        PercentCalculationsCommand command = new PercentCalculationsCommand("percent", true);
        Dialog dialog = new Dialog();
        command.setModel(new BusinessQueryToOLAPDataSetAdapter(query));
        command.setSelector(dialog);
        run(command, BaseSelectorCommand.SHOW);
        FractionalItemInfo percent = new FractionalItemInfo();
        percent.setNumeratorId("Amount");
        percent.setDenominatorType(1);
        percent.setLabel("Amount %");
        ((PercentCalculationsSelectorInterface) dialog.model).getFractionalItems().add(percent);
        run(command, BaseSelectorCommand.COMMIT);
        assertEquals("ALLTOTAL", query.getTotalType(Role.COLUMN));
        assertEquals("AXISTOTAL", query.getTotalType(Role.ROW));
    }
}
