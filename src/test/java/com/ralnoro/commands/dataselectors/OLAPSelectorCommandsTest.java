/*
 * Exercises the OLAP selector commands (sort, filter and rank, show detail, totals, member
 * properties) on the sales cube, mostly through BusinessQueryToOLAPDataSetAdapter. Each test gives
 * a command its model and a SelectorCommandsTest.Dialog, runs SHOW, applies a choice through
 * setters, the selector's model or a posted map, and then runs COMMIT. Results are checked through
 * the adapter's MDX statement, the row labels from SalesCube.labels, the cells and the tuples of
 * its result metadata. Some tests run SHOW again to see that the selector reloads the committed
 * choice. The element helper picks a tuple's first element on an axis, used as the member a
 * command acts on.
 */
package com.ralnoro.commands.dataselectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.dataselectors.memberproperties.MemberPropertiesSelectorInterface;
import com.ralnoro.dataselectors.sort.OLAPSortSelectorInterface;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.DataItemImpl;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.storage.iquery.BusinessQueryToOLAPDataSetAdapter;
import com.ralnoro.storage.iquery.SalesCube;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.junit.Test;

/** The OLAP selector commands as a viewer runs them: SHOW, the user's choice, then COMMIT. */
public class OLAPSelectorCommandsTest {

    /**
     * Returns element 0 of the given tuple on the given axis; the tests use axis 0 for the column
     * tuples (Amount) and axis 1 for the row tuples (the countries).
     */
    private static TupleElementInterface element(BusinessQueryToOLAPDataSetAdapter dataSet, int axis, int tuple)
            throws Exception {
        return dataSet.getResultSetMetadata().getAxis(axis).getTuple(tuple).getElement(0);
    }

    @Test
    public void cellValueSortOfGeographyByAmountOrdersTheRows() throws Exception {
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(SalesCube.query());
        OLAPSortSelectorCommand command = new OLAPSortSelectorCommand("sort", true);
        SelectorCommandsTest.Dialog dialog = new SelectorCommandsTest.Dialog();
        command.setModel(dataSet);
        command.setSelector(dialog);
        SelectorCommandsTest.run(command, BaseSelectorCommand.SHOW);
        OLAPSortSelectorInterface selector = (OLAPSortSelectorInterface) dialog.model;
        // the user moves Amount (the column axis's tuple) to the sort of the rows, ascending
        TreeNode amount = ((TreeNode) selector.getAvailableCellValueItems().getRoot()).getChildAt(1).getChildAt(0);
        DefaultMutableTreeNode sortedColumns =
            (DefaultMutableTreeNode) ((TreeNode) selector.getSortedCellValueItems().getRoot()).getChildAt(1);
        // A new node wraps the same user object, because DefaultMutableTreeNode.add would
        // otherwise take the node out of the available tree.
        sortedColumns.add(new DefaultMutableTreeNode(((DefaultMutableTreeNode) amount).getUserObject()));
        // One direction per sorted item, in tree order; 0 here puts ES (210.0) before US (235.75).
        selector.setSortedCellValueDirections(new int[] { 0 });
        // A non-hierarchical sort orders rows across the hierarchy, which is why the descending
        // MDX below uses BDESC rather than DESC.
        selector.setCellValueHierarchicalSort(false);
        SelectorCommandsTest.run(command, BaseSelectorCommand.COMMIT);
        assertTrue(command.isContentsChanged());
        assertEquals(Arrays.asList("ES", "US"), SalesCube.labels(dataSet, 1));

        // shown again, the selector holds the sort; turned to descending it puts US first
        SelectorCommandsTest.run(command, BaseSelectorCommand.SHOW);
        selector = (OLAPSortSelectorInterface) dialog.model;
        assertEquals("Amount", ((TreeNode) selector.getSortedCellValueItems().getRoot()).getChildAt(1).getChildAt(0)
            .toString());
        // SHOW rebuilds the selector from the query, so the committed item and its direction come
        // back.
        assertEquals("[0]", Arrays.toString(selector.getSortedCellValueDirections()));
        selector.setSortedCellValueDirections(new int[] { 1 });
        SelectorCommandsTest.run(command, BaseSelectorCommand.COMMIT);
        assertTrue(dataSet.getQueryStatement(), dataSet.getQueryStatement().contains("BDESC"));
        assertEquals(Arrays.asList("US", "ES"), SalesCube.labels(dataSet, 1));
    }

    @Test
    public void topOneRankByAmountLeavesOnlyUsAndAFilterReplacesIt() throws Exception {
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(SalesCube.query());
        FilterAndRankSelectorCommand command = new FilterAndRankSelectorCommand("filterAndRank");
        command.setModel(dataSet);
        command.setSelector(new SelectorCommandsTest.Dialog());
        command.setTupleElement(element(dataSet, 0, 0));
        // a web page posts the user's choice: the top 1 rows by Amount
        command.setAttribute("request", new Object());
        SelectorCommandsTest.run(command, BaseSelectorCommand.SHOW);
        // Top 1 by count on Amount keeps only the larger row, US at 235.75 against ES at 210.0.
        command.setFilterType("RANK");
        command.setRankOrder("TOP");
        command.setRankType("COUNT");
        command.setRankValue("1");
        SelectorCommandsTest.run(command, BaseSelectorCommand.COMMIT);
        assertEquals(Boolean.TRUE, command.getEventInfo().get("commit"));
        assertEquals(Arrays.asList("US"), SalesCube.labels(dataSet, 1));

        // the rank is cleared and a filter Amount < 220 put in its place
        command.setModel(dataSet);
        SelectorCommandsTest.run(command, BaseSelectorCommand.SHOW);
        // Clearing the row removes the rank, and the filter keeps only rows below 220: ES at 210.0
        // stays, US at 235.75 goes.
        command.setClearRow("Y");
        command.setFilterType("FILTER");
        command.setFilterCondition("<");
        command.setFilterValue("220");
        SelectorCommandsTest.run(command, BaseSelectorCommand.COMMIT);
        assertEquals(Arrays.asList("ES"), SalesCube.labels(dataSet, 1));

        // a value that is not a number makes no step: nothing is committed
        command.setModel(dataSet);
        SelectorCommandsTest.run(command, BaseSelectorCommand.SHOW);
        // With clear row unset the existing filter is kept, and a value that does not parse as a
        // number makes the commit event FALSE.
        command.setClearRow(null);
        command.setFilterValue("abc");
        SelectorCommandsTest.run(command, BaseSelectorCommand.COMMIT);
        assertEquals(Boolean.FALSE, command.getEventInfo().get("commit"));
        assertEquals(Arrays.asList("ES"), SalesCube.labels(dataSet, 1));
    }

    @Test
    public void showDetailSelectorShowsTheDetailRowsOfTheSelectedMember() throws Exception {
        DataSelection query = SalesCube.query();
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(query);
        // The selected cell: the first row member (US) paired with the first column member
        // (Amount).
        TupleElementInterface[] elements = { element(dataSet, 1, 0), element(dataSet, 0, 0) };
        ShowDetailSelectorCommand command = new ShowDetailSelectorCommand("showDetail", true);
        ActionSupportFilter filter = new ActionSupportFilter();
        filter.setAttribute("model", dataSet);
        filter.setAttribute("tupleElements", elements);
        assertTrue(command.isSupported(filter));

        SelectorCommandsTest.Dialog dialog = new SelectorCommandsTest.Dialog();
        command.setModel(dataSet);
        command.setSelector(dialog);
        command.setTupleElements(elements);
        SelectorCommandsTest.run(command, BaseSelectorCommand.SHOW);
        TableModel detail = (TableModel) dialog.model;
        // The detail table has one row per underlying record of that cell; column 1 holds the
        // names checked below.
        assertEquals(2, detail.getRowCount());
        assertEquals("Ann Baker", detail.getValueAt(0, 1));
        assertEquals("Bo Chen", detail.getValueAt(1, 1));

        // nothing selected, or a rule of the map that forbids drilling through: not offered
        filter.setAttribute("tupleElements", new TupleElementInterface[0]);
        assertFalse(command.isSupported(filter));
        filter.setAttribute("tupleElements", elements);
        InformationMapImpl map = (InformationMapImpl) query.getBaseModel();
        // A drill-through rule added to the query's map with drilling not allowed turns the
        // command off for the same selection.
        DrillThroughToDetail rule = map.newDrillThroughToDetail();
        rule.setDrillThroughAllowed(false);
        map.addBusinessRule(rule);
        assertFalse(command.isSupported(filter));
    }

    @Test
    public void totalsSelectorAddsTheGrandTotalRowBelowOrAboveTheCountries() throws Exception {
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(SalesCube.query());
        TotalsCommand command = new TotalsCommand("totals");
        command.setModel(dataSet);
        command.setSelector(new SelectorCommandsTest.Dialog());
        SelectorCommandsTest.run(command, BaseSelectorCommand.SHOW);
        // Column totals are turned on and placed below ("B") the countries; the later run uses "T"
        // to put them above.
        command.setColumnTotals("1");
        command.setTotalsPosition("B");
        SelectorCommandsTest.run(command, BaseSelectorCommand.COMMIT);
        // each country under the all member, then the all member's own row: the total of the cube
        TupleInterface[] rows = dataSet.getResultSetMetadata().getAxis(1).getTuples(0, -1);
        assertEquals(3, rows.length);
        assertEquals("US", rows[0].getElement(1).getLabel());
        // The total row has depth 1 and only the all member, which is a real member rather than a
        // contextual one; the country rows carry their label in element 1.
        assertEquals(1, rows[2].getTupleDepth());
        assertEquals("[Geography].[All Geography]", rows[2].getElement(0).getName());
        assertFalse(rows[2].getElement(0).isContextual());
        // 235.75 plus 210.0 gives the total 445.75, which comes last with B and first with T.
        assertArrayEquals(new Object[] { 235.75, 210.0, 445.75 }, dataSet.getCells(0, dataSet.getCellCount() - 1));

        SelectorCommandsTest.run(command, BaseSelectorCommand.SHOW);
        command.setColumnTotals("1");
        command.setTotalsPosition("T");
        SelectorCommandsTest.run(command, BaseSelectorCommand.COMMIT);
        assertArrayEquals(new Object[] { 445.75, 235.75, 210.0 }, dataSet.getCells(0, dataSet.getCellCount() - 1));
    }

    @Test
    public void memberPropertiesChosenInTheSelectorShowOnTheTupleElements() throws Exception {
        DataSelection query = SalesCube.query();
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(query);
        MemberPropertiesCommand command = new MemberPropertiesCommand("properties", true);
        ActionSupportFilter filter = new ActionSupportFilter();
        filter.setAttribute("model", dataSet);
        // Status 0 is expected on a cube before any SHOW.
        assertEquals(0, command.getCommandStatus(filter));

        SelectorCommandsTest.Dialog dialog = new SelectorCommandsTest.Dialog();
        command.setModel(dataSet);
        command.setSelector(dialog);
        SelectorCommandsTest.run(command, BaseSelectorCommand.SHOW);
        // the user picks the property Currency of the countries
        List chosen = Arrays.asList(((DataItem) query.getResultItems(Role.ROW).get(0)).getID()
            + "|[Geography].[Country].[Currency]");
        ((MemberPropertiesSelectorInterface) dialog.model).setProperties(chosen);
        SelectorCommandsTest.run(command, BaseSelectorCommand.COMMIT);
        assertTrue(dataSet.getQueryStatement(), dataSet.getQueryStatement().contains(
            "DIMENSION PROPERTIES [Geography].[Country].[Currency] ON ROWS"));
        // The property is read from each row element's map: the first country, US, gives USD and
        // the second, ES, gives EUR.
        assertEquals("USD", element(dataSet, 1, 0).getProperties().get("Currency"));
        assertEquals("EUR", element(dataSet, 1, 1).getProperties().get("Currency"));

        // shown again, the selector holds the choice
        SelectorCommandsTest.run(command, BaseSelectorCommand.SHOW);
        assertEquals(chosen, ((MemberPropertiesSelectorInterface) dialog.model).getProperties());
    }

    /** A web page posts a top 1 rank on a selector shown on the query itself: the query keeps the top row. */
    @Test
    public void rankPostedOnTheQueryItselfIsCommitted() throws Exception {
        DataSelection query = SalesCube.query();
        FilterAndRankSelectorCommand command = new FilterAndRankSelectorCommand("filterAndRank");
        command.setModel(query);
        command.setSelector(new SelectorCommandsTest.Dialog());
        // The tuple element comes from a throwaway adapter, while the command itself works on the
        // bare query.
        command.setTupleElement(element(new BusinessQueryToOLAPDataSetAdapter(query), 0, 0));
        command.setAttribute("request", new Object());
        SelectorCommandsTest.run(command, BaseSelectorCommand.SHOW);
        // The posted map uses the same keys as the setters used elsewhere, so PROCESS with this
        // map plays the web form before COMMIT applies it.
        Map posted = new HashMap();
        posted.put("filterType", "RANK");
        posted.put("rankOrder", "TOP");
        posted.put("rankType", "COUNT");
        posted.put("rankValue", "1");
        command.setMode(BaseSelectorCommand.PROCESS);
        command.execute(posted);
        SelectorCommandsTest.run(command, BaseSelectorCommand.COMMIT);
        assertEquals(Boolean.TRUE, command.getEventInfo().get("commit"));
        // A new adapter on the same query shows that the rank was written into the query, not only
        // into an adapter.
        assertEquals(Arrays.asList("US"), SalesCube.labels(new BusinessQueryToOLAPDataSetAdapter(query), 1));
    }

    /** The selector closed without a choice keeps the member properties the query shows. */
    @Test
    public void memberPropertiesStayWhenTheSelectorIsCommittedWithoutAChoice() throws Exception {
        DataSelection query = SalesCube.query();
        ((DataItemImpl) query.getResultItems(Role.ROW).get(0)).setMemberProperties(
            Arrays.asList("[Geography].[Country].[Currency]"));
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(query);
        MemberPropertiesCommand command = new MemberPropertiesCommand("properties", true);
        command.setModel(dataSet);
        command.setSelector(new SelectorCommandsTest.Dialog());
        SelectorCommandsTest.run(command, BaseSelectorCommand.SHOW);
        // COMMIT with nothing chosen in the dialog must not wipe the properties already on the
        // item.
        SelectorCommandsTest.run(command, BaseSelectorCommand.COMMIT);
        assertTrue(dataSet.getQueryStatement(), dataSet.getQueryStatement().contains(
            "DIMENSION PROPERTIES [Geography].[Country].[Currency] ON ROWS"));
        assertEquals("EUR", element(dataSet, 1, 1).getProperties().get("Currency"));
    }
}
