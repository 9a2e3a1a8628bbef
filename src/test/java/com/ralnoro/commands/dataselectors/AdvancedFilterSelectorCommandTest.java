/*
 * Tests AdvancedFilterSelectorCommand by driving it as a host would: set a query or filterable
 * list as model and a selector, execute once to hand the selector its filter model, edit filters
 * on that model, then set COMMIT, CANCEL or PROCESS and execute again. Each test then checks the
 * query's filters, the generated SQL or the rows that come back. Relational tests build a shop map
 * query, and cube tests use the SalesCube query. JUnit 4 makes a new instance for each test
 * method, so the fields below never carry state from one test into the next.
 */
package com.ralnoro.commands.dataselectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.dataselectors.DataSelectorInterface;
import com.ralnoro.dataselectors.filters.AdvancedFilterModelInterface;
import com.ralnoro.dataselectors.filters.FilterItemInterface;
import com.ralnoro.dataselectors.filters.FilterableItemInterface;
import com.ralnoro.dataselectors.filters.FilterableListModelInterface;
import com.ralnoro.dataselectors.filters.BusinessQueryToFilterableListModelAdapter;
import com.ralnoro.dataselectors.filters.FilterLogicTestNodeInterface;
import com.ralnoro.dataselectors.filters.FilterLogicTestNodeObjectMap;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.ShopMaps;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.storage.iquery.BusinessQueryToOLAPDataSetAdapter;
import com.ralnoro.storage.iquery.BusinessQueryToTableModelAdapter;
import com.ralnoro.storage.iquery.SalesCube;
import com.ralnoro.swing.visuals.dataselectors.filters.PendingActionSelector;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import javax.swing.tree.TreeNode;
import org.junit.Test;

public class AdvancedFilterSelectorCommandTest {

    /** The host's selector dialog: it holds the model that the command hands it. */
    static class Selector implements DataSelectorInterface {
        /**
         * Filled by the command on the first execute; tests cast it to the advanced filter model
         * or the filterable list that they expect.
         */
        Object model;
        public Object getSelectorModel() { return model; }
        public void setSelectorModel(Object model) { this.model = model; }
        /**
         * A no-op, so running the command never shows a window.
         */
        public void setVisible(boolean visible) { }
    }

    private InformationMapImpl map;
    private DataSelection query;
    private Selector selector = new Selector();
    private AdvancedFilterSelectorCommand command = new AdvancedFilterSelectorCommand();

    /** Shows the selector on a query of the customers' names and countries, and adds COUNTRY = 'US' through the factory. */
    private void showAndAddUsCondition() throws Exception {
        map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        query = DataSelectionFactory.newDataSelection(map);
        query.addResultItem(ShopMaps.item(map, "Name"), Role.COLUMN);
        query.addResultItem(ShopMaps.item(map, "Country"), Role.COLUMN);
        command.setModel(query);
        command.setSelector(selector);
        // The first execute, before any mode is set, puts the model on the selector; the cast
        // below relies on a plain query giving an advanced filter model.
        command.execute(null);
        AdvancedFilterModelInterface model = (AdvancedFilterModelInterface) selector.model;
        // The value is passed with its quotes, 'US', and that is the text that appears later in
        // both the filter expression and the WHERE clause.
        FilterLogicTestNodeInterface node = model.getFilterObjectFactory().newTestNode("US only", null,
            ShopMaps.item(map, "Country"), ComparisonOperator.COMPARE_EQ, false,
            Collections.singletonList("'US'"), model.getDataSource());
        // addSelection must accept the node, or the COMMIT tests would have nothing to commit.
        assertTrue(model.addSelection(node));
    }

    /** SHOW, a condition from the filter factory, COMMIT: the query's filter restricts the rows on the compute server. */
    @Test
    public void committedConditionBecomesQueryFilter() throws Exception {
        showAndAddUsCondition();
        // The same command instance is reused, so COMMIT applies to the selector model left by the
        // earlier execute.
        command.setMode(BaseSelectorCommand.COMMIT);
        command.execute(null);

        assertTrue(command.isContentsChanged() && command.isComplete());
        List filters = query.getFilters();
        assertEquals(1, filters.size());
        assertEquals("Country = 'US'", ((FilterItem) filters.get(0)).getExpression().toString());
        QueryConnector connector = new QueryConnector();
        String code = connector.getPhysicalQuery(query);
        // The message argument shows the whole generated SQL when the clause is missing.
        assertTrue(code, code.contains("WHERE (table0.COUNTRY = 'US')"));
        // Results come back in a map keyed by query ID, so a single query is still passed as a
        // list.
        ResultSetInterface result = (ResultSetInterface) connector.retrieveQueryResultMap(
            Collections.singletonList(query)).get(query.getID());
        ResultSet rows = (ResultSet) result.getResultSet();
        // A TreeSet sorts and removes duplicate names, so the check does not depend on row order;
        // names are trimmed before they are added.
        Set names = new TreeSet();
        while (rows.next()) {
            names.add(rows.getString(1).trim());
        }
        // Closed before the assertion, so a failing name check still leaves the result closed.
        connector.closeResult(result);
        assertEquals("[Ann Baker, Bo Chen]", names.toString());
    }

    /** CANCEL drops the edited condition: the query stays unfiltered. */
    @Test
    public void cancelLeavesQueryUnfiltered() throws Exception {
        showAndAddUsCondition();
        // CANCEL after an accepted addSelection must drop the condition, not just leave it
        // unapplied.
        command.setMode(BaseSelectorCommand.CANCEL);
        command.execute(null);

        assertTrue(command.isComplete() && !command.isContentsChanged());
        assertEquals(0, query.getFilters().size());
        // indexOf returns -1 when WHERE is absent, so this passes only for SQL with no WHERE
        // clause.
        assertTrue(new QueryConnector().getPhysicalQuery(query).indexOf("WHERE") < 0);
    }

    /** OLAP: a member picked from the filter item's deferred member tree and negated, committed, filters the rows and reads back. */
    @Test
    public void negatedMemberFilterOnCubeRestrictsRows() throws Exception {
        DataSelection cubeQuery = SalesCube.query();
        command.setModel(cubeQuery);
        command.setSelector(selector);
        command.execute(null);
        // For a cube query the selector gets a filterable list instead of a filter model; its
        // first item is Geography.
        FilterableItemInterface geography = (FilterableItemInterface)
            ((FilterableListModelInterface) selector.model).getFilterableItems().get(0);
        AdvancedFilterModelInterface model = geography.getFilterModel();
        FilterItemInterface item = (FilterItemInterface) model.getDataSource().getFilterItemList().get(0);
        // The member values are a deferred tree whose first value is the root; its children at 0
        // and 1 are US and ES, as the next line checks.
        TreeNode all = (TreeNode) item.getActualValues().getFirstValues(100).get(0);
        assertEquals("Geography: US ES", all + ": " + all.getChildAt(0) + " " + all.getChildAt(1));
        // An equality test on child 1, ES.
        model.addSelection(model.getFilterObjectFactory().newTestNode(null, null, item.getItem(),
            ComparisonOperator.COMPARE_EQ, false, Collections.singletonList(all.getChildAt(1)), model.getDataSource()));
        // Negating leaf 0 turns "equal to ES" into "not equal to ES", so only US should stay on
        // axis 1.
        model.getSelectionTree().setLeafNegated(0, true);
        command.setMode(BaseSelectorCommand.COMMIT);
        command.execute(null);

        assertEquals("[US]", SalesCube.labels(new BusinessQueryToOLAPDataSetAdapter(cubeQuery), 1).toString());
        // A fresh adapter over the same query shows that the negated condition was stored in the
        // query and reads back as it was committed.
        AdvancedFilterModelInterface reread = ((FilterableItemInterface) new BusinessQueryToFilterableListModelAdapter(cubeQuery, 1)
            .getFilterableItems().get(0)).getFilterModel();
        assertEquals("[Geography Not equal to [ES]]", reread.getSelectionTree().getUnderstoodTestNodeList().toString());
    }

    /** OLAP: two customers picked in the member tree of the Geography item both stay on the rows. */
    @Test
    public void twoMembersPickedInTheMemberTreeAreBothKept() throws Exception {
        DataSelection cubeQuery = SalesCube.query();
        command.setModel(cubeQuery);
        command.setSelector(selector);
        command.execute(null);
        AdvancedFilterModelInterface model = ((FilterableItemInterface)
            ((FilterableListModelInterface) selector.model).getFilterableItems().get(0)).getFilterModel();
        FilterItemInterface item = (FilterItemInterface) model.getDataSource().getFilterItemList().get(0);
        TreeNode all = (TreeNode) item.getActualValues().getFirstValues(100).get(0);
        // Both values go into one equality node: the first child of US and the first child of ES,
        // which are the customers Ann Baker and Carla Diaz.
        model.addSelection(model.getFilterObjectFactory().newTestNode(null, null, item.getItem(),
            ComparisonOperator.COMPARE_EQ, false, Arrays.asList(all.getChildAt(0).getChildAt(0),
            all.getChildAt(1).getChildAt(0)), model.getDataSource()));
        command.setMode(BaseSelectorCommand.COMMIT);
        command.execute(null);

        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(cubeQuery);
        assertEquals("[Ann Baker, Carla Diaz]", SalesCube.labels(dataSet, 1).toString());
        // getCells from 0 to the last index returns every cell, so exactly two values means one
        // cell for each kept customer.
        assertArrayEquals(new Object[] { 200.5, 210.0 }, dataSet.getCells(0, dataSet.getCellCount() - 1));
    }

    /** The host's web page: a dialog that keeps the button last pressed. */
    static class Page extends Selector implements PendingActionSelector {
        /**
         * Holds the button last pressed, as a page would keep it between requests.
         */
        String pendingAction;
        public String getPendingAction() { return pendingAction; }
        public void setPendingAction(String action) { pendingAction = action; }
    }

    /** Web: a relational query handed over as a filterable list; Amount between 100 and 250 is picked, added and committed. */
    @Test
    public void betweenAddedOnWebPageOfRelationalFilterableListFiltersQuery() throws Exception {
        map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        query = DataSelectionFactory.newDataSelection(map);
        query.addResultItem(ShopMaps.item(map, "Name"), Role.COLUMN);
        query.addResultItem(ShopMaps.item(map, "Amount"), Role.COLUMN);
        BusinessQueryToFilterableListModelAdapter list = new BusinessQueryToFilterableListModelAdapter(query, 2);
        command.setAttribute("request", "page");
        command.setModel(list);
        command.setSelector(new Page());
        command.execute(null);
        List items = ((FilterableItemInterface) list.getFilterableItems().get(0)).getFilterModel()
            .getDataSource().getFilterItemList();
        // The web flow passes IDs from FilterLogicTestNodeObjectMap instead of objects, as a form
        // would post them.
        command.setFilterItem(FilterLogicTestNodeObjectMap.getID(items.get(0)));
        command.setAction(AdvancedFilterSelectorCommand.FILTERITEM_CHANGED);
        command.setMode(BaseSelectorCommand.PROCESS);
        // PROCESS with FILTERITEM_CHANGED selects item 0; the mode stays PROCESS for the next
        // execute.
        command.execute(null);
        FilterItemInterface amount = (FilterItemInterface) items.get(1);
        // Index 6 of Amount's condition list is used as the BETWEEN condition; the expression
        // check below depends on that order.
        Object between = amount.getConditionList().getConditionList().get(6);
        command.setFilterItem(FilterLogicTestNodeObjectMap.getID(amount));
        command.setSelectedCondition(FilterLogicTestNodeObjectMap.getID(between));
        command.setAction(AdvancedFilterSelectorCommand.CONDITION_CHANGED);
        command.setFilterValueMinText("100");
        command.setFilterValueMaxText("250");
        // Setting addFilter makes the same PROCESS execute add the condition built from the min
        // and max texts.
        command.setAddFilter("add");
        command.execute(null);
        command.setMode(BaseSelectorCommand.COMMIT);
        command.execute(null);

        assertTrue(command.isComplete());
        // The texts 100 and 250 end up as the bounds of a single BETWEEN filter.
        assertEquals("Amount BETWEEN 100 AND 250", ((FilterItem) query.getFilters().get(0)).getExpression().toString());
        BusinessQueryToTableModelAdapter table = new BusinessQueryToTableModelAdapter(query);
        Set names = new TreeSet();
        // The table adapter runs the filtered query; column 0 is Name, and only the names whose
        // Amount lies in the range should remain.
        for (int row = 0; row < table.getRowCount(); row++) {
            names.add(String.valueOf(table.getValueAt(row, 0)).trim());
        }
        assertEquals("[Ann Baker, Carla Diaz]", names.toString());
    }
}
