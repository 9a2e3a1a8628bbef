/*
 * Drives SimpleCalculatedItemSelectorCommand the way a viewer does, on a relational table over
 * Country and Amount and on the OLAP sales cube. Each test first calls show, which gives the
 * command its model and selector and runs it once. show also checks that the selector's model
 * starts with no calculated items. post then fills the per-item field arrays that a following
 * COMMIT reads. After COMMIT or CANCEL the tests look at the query's result items, its generated
 * code or MDX, and the computed cells. The fields are shared by the helpers and the test methods,
 * and JUnit 4 builds a new instance for each test, so every test starts from a fresh command and
 * selector.
 */
package com.ralnoro.commands.dataselectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.dataselectors.calculateditems.CalculatedItemInterface;
import com.ralnoro.dataselectors.calculateditems.CalculatedItemListInterface;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.ShopMaps;
import com.ralnoro.storage.iquery.BusinessQueryToOLAPDataSetAdapter;
import com.ralnoro.storage.iquery.BusinessQueryToTableModelAdapter;
import com.ralnoro.storage.iquery.SalesCube;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class CalculatedItemSelectorCommandTest {

    /**
     * Set only by showAndPost; the relational tests read it after COMMIT to count result items and
     * to generate the physical code.
     */
    private DataSelection query;
    private BusinessQueryToTableModelAdapter table;
    /**
     * The selector whose model field the command fills on SHOW; the tests cast that field to
     * CalculatedItemListInterface to see the pending items.
     */
    private AdvancedFilterSelectorCommandTest.Selector selector = new AdvancedFilterSelectorCommandTest.Selector();
    private SimpleCalculatedItemSelectorCommand command = new SimpleCalculatedItemSelectorCommand();

    /** Shows the selector on the amounts per country, and posts one new item of this name and expression. */
    private void showAndPost(String name, String expression) throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        query = DataSelectionFactory.newDataSelection(map);
        String[] labels = { "Country", "Amount" };
        // Each label becomes a reference added both as a business item and as a COLUMN result
        // item, so Country is at index 0 and Amount at 1, and a committed item lands at index 2.
        for (int i = 0; i < labels.length; i++) {
            DataItemReference item = query.newDataItemReference(ShopMaps.item(map, labels[i]));
            query.addBusinessItem(item);
            query.addResultItem(item, Role.COLUMN);
        }
        // The table adapter is built before show so the command works on the table model, and the
        // rows read later come from this same adapter.
        table = new BusinessQueryToTableModelAdapter(query);
        show(table);
        post(name, expression);
    }

    /** SHOW on this model, then the posted fields of one new item. */
    private void show(Object model) throws Exception {
        command.setModel(model);
        command.setSelector(selector);
        // No posted map is given, so everything the command reads comes from its setters.
        command.execute(null);
        assertEquals(0, ((CalculatedItemListInterface) selector.model).getCalculatedItemList().size());
    }

    /**
     * The eight arrays are parallel: index 0 of each describes the single posted item, and each
     * one gets an entry so every array has the same length.
     */
    private void post(String name, String expression) {
        command.setNameList(new String[] { name });
        command.setDescriptionList(new String[] { "" });
        command.setExpressionList(new String[] { expression });
        // ADD_STATE together with the null id below marks the entry as a new item rather than a
        // change to an existing one.
        command.setStateList(new String[] { SimpleCalculatedItemSelectorCommand.ADD_STATE });
        command.setIdList(new String[] { null });
        command.setFormatList(new String[] { "" });
        command.setFunctionList(new String[] { "" });
        command.setBasePeriodList(new String[] { "" });
    }

    /** SHOW, a new item Amount * 2, COMMIT: the query gets the item, its code the expression, its rows the doubled amounts. */
    @Test
    public void committedItemIsComputedByQuery() throws Exception {
        showAndPost("Double Amount", "<<Amount>> * 2");
        command.setMode(BaseSelectorCommand.COMMIT);
        command.execute(null);

        assertTrue(command.isContentsChanged() && command.isComplete());
        List items = query.getResultItems();
        // Three result items: the two columns built by showAndPost plus the committed calculated
        // item.
        assertEquals(3, items.size());
        assertEquals("Double Amount", ((DataItem) items.get(2)).getLabel());
        String code = new QueryConnector().getPhysicalQuery(query);
        // (?s) lets the dots span line breaks, and \w+ accepts whatever alias the generator gives
        // the new column, as long as the doubled SUM carries the item's label.
        assertTrue(code, code.matches("(?s).*SUM\\(table1\\.AMOUNT\\) \\* 2 AS \\w+ LABEL='Double Amount'.*"));
        StringBuffer rows = new StringBuffer();
        for (int row = 0; row < table.getRowCount(); row++) {
            // Each row appends "amount=doubled ", so 210.00 gives 420.00 and 235.75 gives 471.50,
            // with a trailing space after the last pair.
            rows.append(table.getValueAt(row, 1)).append('=').append(table.getValueAt(row, 2)).append(' ');
        }
        assertEquals("210.00=420.00 235.75=471.50 ", rows.toString());
    }

    /** OLAP: a calculated measure Amount * 2, committed, becomes a member of the query's MDX and is computed by the cube. */
    @Test
    public void committedMeasureIsComputedByCube() throws Exception {
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(SalesCube.query());
        show(dataSet);
        post("Double", "[Measures].[Amount] * 2");
        command.setMode(BaseSelectorCommand.COMMIT);
        command.execute(null);

        assertTrue(command.isContentsChanged() && command.isComplete());
        String mdx = dataSet.getQueryStatement();
        // Group 1 captures the generated member name, whose prefix inside the brackets may be
        // anything, and the backreference \1 requires that same name to appear next to Amount in
        // the set placed ON COLUMNS.
        assertTrue(mdx, mdx.matches("(?s)WITH\\s+MEMBER (\\[Measures\\]\\.\\[[^]]*Double\\])\\s+AS\\s+'\\[Measures\\]\\.\\[Amount\\] \\* 2'.*"
            + "\\{\\[Measures\\]\\.\\[Amount\\], \\1\\}.*ON COLUMNS.*"));
        // Cells are read row by row as Amount then Double: 235.75 doubles to 471.5 and 210.0 to
        // 420.0.
        assertEquals("[235.75, 471.5, 210.0, 420.0]", Arrays.asList(dataSet.getCells(0, dataSet.getCellCount() - 1)).toString());
    }

    /**
     * An expression that does not parse is refused: the command reports the item's label, the factory the parse error, and
     * nothing is added; an item added in the selector and then CANCELed leaves the query as it was.
     */
    @Test
    public void invalidExpressionIsRefusedAndCancelKeepsQuery() throws Exception {
        // The expression stops after the operator, so the parser finds no right operand; the text
        // is 13 characters long, so the error points at character 14, just past its end.
        showAndPost("Broken", "<<Amount>> * ");
        command.setMode(BaseSelectorCommand.COMMIT);
        command.execute(null);
        // INVALID_ITEM_KEY maps to the list of refused item labels, here only the one posted.
        assertEquals(Collections.singletonList("Broken"),
            command.getEventInfo().get(SimpleCalculatedItemSelectorCommand.INVALID_ITEM_KEY));
        assertFalse(command.isComplete());
        // The message is read through a freshly created item, so the last parse failure is still
        // reported after the failed item itself is gone.
        assertEquals("Could not parse: <<Amount>> * , A value, a name or a function call is expected at the end of the text (character 14).",
            ((CalculatedItemListInterface) selector.model).newCalculatedItem().getLastInvalidCalculatedItemMessage());
        // Still only Country and Amount: a refused item is not added.
        assertEquals(2, query.getResultItems().size());

        CalculatedItemListInterface list = (CalculatedItemListInterface) selector.model;
        // The item goes straight into the selector's list model, without post, the way a user
        // would add it in the dialog.
        CalculatedItemInterface triple = list.newCalculatedItem();
        triple.setLabel("Triple");
        triple.setExpression("<<Amount>> * 3");
        triple.setExpressionType(2);
        list.addCalculatedItem(triple);
        // CANCEL after the refused COMMIT must drop the pending item instead of applying it.
        command.setMode(BaseSelectorCommand.CANCEL);
        command.execute(null);
        assertTrue(command.isComplete() && !command.isContentsChanged());
        assertEquals(2, query.getResultItems().size());
        // The physical code must not contain the tripled expression either.
        assertFalse(new QueryConnector().getPhysicalQuery(query).contains("* 3"));
    }

    /** OLAP: a time-based item whose measure the cube lacks is refused by its label alone, and the query is left as it was. */
    @Test
    public void timeBasedItemOnUnknownMeasureIsRefused() throws Exception {
        DataSelection sales = SalesCube.query();
        show(new BusinessQueryToOLAPDataSetAdapter(sales));
        post("Growth", "[Measures].[Profit]");
        // The function list is overwritten after post, so the item is time-based while its other
        // fields stay as posted.
        command.setFunctionList(new String[] { "DIFFERENCE_PREVIOUS_PERIOD" });
        command.setMode(BaseSelectorCommand.COMMIT);
        command.execute(null);

        assertEquals(Collections.singletonList("Growth"),
            command.getEventInfo().get(SimpleCalculatedItemSelectorCommand.INVALID_ITEM_KEY));
        assertFalse(command.isComplete());
        // The refused item is not kept in the selector's list.
        assertEquals(0, ((CalculatedItemListInterface) selector.model).getCalculatedItemList().size());
        // The cube query still has only its one column item, so no measure was added.
        assertEquals(1, sales.getResultItems(Role.COLUMN).size());
    }

    /** OLAP: committing a measure gives a role to the items that have none; two of one hierarchy share an axis. */
    @Test
    public void committedMeasurePlacesItemsWithoutRoleOfOneHierarchyOnOneAxis() throws Exception {
        DataSelection cube = SalesCube.query();
        // The cube query's first row item is reused below, both as itself and through a new
        // reference to it.
        DataItem geography = (DataItem) cube.getResultItems(Role.ROW).get(0);
        DataItemReference country = cube.newDataItemReference(geography);
        cube.addBusinessItem(country);
        // Removing the item and adding it back with a null role, next to the reference with a null
        // role, leaves two items of one hierarchy with no axis.
        cube.removeResultItem(geography);
        cube.addResultItem(geography, null);
        cube.addResultItem(country, null);
        show(new BusinessQueryToOLAPDataSetAdapter(cube));
        post("Double", "[Measures].[Amount] * 2");
        command.setMode(BaseSelectorCommand.COMMIT);
        command.execute(null);

        assertTrue(command.isComplete());
        Role role = cube.getResultItemRole(geography);
        // The message shows the role when it is neither ROW nor COLUMN; the two items only need to
        // end up on the same axis.
        assertTrue(String.valueOf(role), Role.ROW.equals(role) || Role.COLUMN.equals(role));
        assertEquals(role, cube.getResultItemRole(country));
    }
}
