/*
 * Tests that the advanced filter model adapters turn edited condition trees into filters of a
 * query or a map, write them as query code, and read them back as the same trees. Most tests share
 * one query over the SHOP map, which newModel builds on its first call; every later call wraps
 * that same query in a new adapter, so a new model reopens whatever filters the last commit left.
 * The helper equal makes equality conditions, shape renders a tree as indented text, and
 * filterCode cuts the WHERE clause out of the generated code. The OLAP tests work on the SalesCube
 * query instead and call the factory's expression methods directly.
 */
package com.ralnoro.dataselectors.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.dataselectors.filters.timebased.RelativeTimeFilterData;
import com.ralnoro.dataselectors.filters.timebased.TimePeriod;
import com.ralnoro.dataselectors.filters.tree.FilterReferenceNode;
import com.ralnoro.dataselectors.filters.tree.LogicTreeToFilterItemTransform;
import com.ralnoro.dataselectors.filters.tree.LogicalConditionNode;
import com.ralnoro.dataselectors.filters.tree.NotNode;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.LookupByDataItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.DataItemImpl;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.ShopMaps;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberTuple;
import com.ralnoro.storage.iquery.BusinessQueryToTableModelAdapter;
import com.ralnoro.storage.iquery.SalesCube;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.util.ValueItem;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;

public class BusinessQueryToAdvancedFilterModelAdapterTest {

    /**
     * Set by newModel or directly by a test; JUnit makes a new test instance for each test method,
     * so each test starts with both fields null.
     */
    private InformationMapImpl map;
    private DataSelection query;

    /**
     * Only the first call builds the map and the query, with Name and Country as columns; each
     * call, first or not, returns a new adapter that reads the query's current filters.
     */
    private AdvancedFilterModelInterface newModel() throws Exception {
        if (query == null) {
            map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
            query = DataSelectionFactory.newDataSelection(map);
            query.addResultItem(ShopMaps.item(map, "Name"), Role.COLUMN);
            query.addResultItem(ShopMaps.item(map, "Country"), Role.COLUMN);
        }
        return new BusinessQueryToAdvancedFilterModelAdapter(query);
    }

    /**
     * An un-negated equality test of the item against one value; the value is written as given, so
     * callers pass SQL literals with their quotes, such as "'US'".
     */
    private static FilterLogicTestNodeInterface equal(AdvancedFilterModelInterface model, DataItem item, Object value) {
        return model.getFilterObjectFactory().newTestNode(null, null, item, ComparisonOperator.COMPARE_EQ, false,
            Collections.singletonList(value), model.getDataSource());
    }

    /** The tree's nodes, depth first, one a line. */
    private static String shape(TreeNode node, String indent) {
        // Each level adds two spaces of indent, and nodes appear in their toString form; an OR
        // over a condition and a NOT gives "OR", then two-space lines for the children, with the
        // NOT's condition at four spaces.
        StringBuilder sb = new StringBuilder(indent).append(node).append('\n');
        for (int i = 0; i < node.getChildCount(); i++) {
            sb.append(shape(node.getChildAt(i), indent + "  "));
        }
        return sb.toString();
    }

    private String filterCode() throws Exception {
        String code = new QueryConnector().getPhysicalQuery(query);
        // The clause runs from the first "WHERE" to the first ";" after it; code without WHERE
        // makes indexOf return -1 and substring throw.
        return code.substring(code.indexOf("WHERE"), code.indexOf(";", code.indexOf("WHERE")));
    }

    /** Two conditions joined by OR, the second negated, written to the query, read back as the same tree; then edited again. */
    @Test
    public void logicTreeRoundTripsThroughQuery() throws Exception {
        AdvancedFilterModelInterface model = newModel();
        model.addSelection(equal(model, ShopMaps.item(map, "Country"), "'US'"));
        model.addSelection(equal(model, ShopMaps.item(map, "Name"), "'Carla Diaz'"));
        SimpleFilterLogicTreeInterface tree = model.getSelectionTree();
        // Negates the second condition, index 1, which the expected shape shows as a NOT node
        // wrapping it.
        tree.setLeafNegated(1, true);
        // The expected shape shows this turning the root's relation from the default into OR.
        tree.setLeafConditionalRelationType(0, "OR");
        String edited = shape(tree.getRoot(), "");
        assertEquals("OR\n  Country Equal to or in list ['US']\n  NOT\n    Name Equal to or in list ['Carla Diaz']\n", edited);
        assertTrue(model.commitChanges());

        // The whole tree, OR and NOT included, is committed as a single FilterItem rather than one
        // filter per condition.
        List filters = query.getFilters();
        assertEquals(1, filters.size());
        assertEquals("(Country = 'US') OR (NOT ((Name = 'Carla Diaz')))", ((FilterItem) filters.get(0)).getExpression().toString());
        assertEquals("WHERE ((table0.COUNTRY = 'US' OR NOT ((table0.NAME = 'Carla Diaz'))))", filterCode());
        // newModel reuses the query, so this adapter parses the committed filter; its tree must
        // render exactly as the edited one did.
        AdvancedFilterModelInterface reread = newModel();
        assertEquals(edited, shape(reread.getSelectionTree().getRoot(), ""));

        // The read-back filter is edited in place: the NOT removed, the relation back to AND.
        tree = reread.getSelectionTree();
        // Editing the reread tree and committing replaces its filter: the count stays 1 and the
        // code loses the NOT and the OR.
        tree.setLeafNegated(1, false);
        tree.setLeafConditionalRelationType(1, "AND");
        assertTrue(reread.commitChanges());
        assertEquals(1, query.getFilters().size());
        assertEquals("WHERE (table0.COUNTRY = 'US') AND (table0.NAME = 'Carla Diaz')", filterCode());
    }

    /** A map's filter model made first and given the map later, as a bean: a condition committed becomes a filter of the map. */
    @Test
    public void mapFilterModelGivenItsMapLaterAddsFilter() throws Exception {
        // Built directly, without newModel, because this test works on the map and not on a query.
        map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        BusinessModelToAdvancedFilterModelAdapter model = new BusinessModelToAdvancedFilterModelAdapter();
        // The adapter is made empty and given its map afterwards; the condition added next needs
        // the map's data items and data source.
        model.setModel(map);
        model.addSelection(equal(model, ShopMaps.item(map, "Name"), "'Ann Baker'"));
        model.setFilterLabel("Ann");
        assertTrue(model.commitChanges());
        // After the commit, the root filter object is the FilterItem written for the condition,
        // and the next line finds it among the map's filter items.
        FilterItem filter = (FilterItem) model.getRootFilterObject();
        assertTrue(map.getObjects(0, FilterItem.class).contains(filter));
        assertEquals("Name = 'Ann Baker'", filter.getExpression().toString());
    }

    /**
     * A query with two filters, opened and committed twice: they become one filter, each condition
     * written once; with all conditions removed, neither is left.
     */
    @Test
    public void twoFiltersCommittedBecomeOneOrNone() throws Exception {
        AdvancedFilterModelInterface model = newModel();
        // The map's first filter item is the "US customers" filter that ShopMaps adds, comparing
        // Country with US.
        Object us = map.getObjects(0, FilterItem.class).get(0);
        model.addSelection(equal(model, ShopMaps.item(map, "Name"), "'Ann Baker'"));
        assertTrue(model.commitChanges());
        // The query gets two filters: the one just committed for Name and the map's Country
        // filter.
        List two = Arrays.asList(new Object[] { query.getFilters().get(0), us });
        query.setFilters(two);

        // Two adapters commit in turn; the second must find the merged filter and rewrite it
        // without repeating either condition, leaving one filter whose code names each column
        // once.
        assertTrue(newModel().commitChanges());
        assertTrue(newModel().commitChanges());
        assertEquals(1, query.getFilters().size());
        assertEquals("WHERE (table0.NAME = 'Ann Baker') AND (table0.COUNTRY = 'US')", filterCode());

        query.setFilters(two);
        model = newModel();
        // After clear, committing removes every filter, including the map's filter that had been
        // set on the query.
        model.clear();
        assertTrue(model.commitChanges());
        assertEquals(0, query.getFilters().size());
    }

    /**
     * "From the first day of this year to today" on a date item is written as a between of relative
     * dates and keeps the rows of that span: the customers' renewal dates are a year ago, today and
     * a year from today.
     */
    @Test
    public void relativeTimeValuesAreWrittenAsRelativeDates() throws Exception {
        AdvancedFilterModelInterface model = newModel();
        // A data item whose expression is raw code is added to the map, so relative dates can be
        // compared against a computed date column.
        DataItem renewal = (DataItem) map.newDataItem();
        renewal.setLabel("Renewal");
        renewal.setExpression(new StringExpression("INTNX('YEAR', TODAY(), CUSTOMER_ID - 2, 'SAME')", 4));
        map.addBusinessItem(renewal);
        RelativeTimeFilterData firstDay = new RelativeTimeFilterData(TimePeriod.PERIOD_CURRENT_YEAR);
        // Without this day choice the current-year period has no single day to stand for;
        // DAY_FIRST makes it the first day of the year, as the test values' text shows.
        firstDay.setDaySelectedInTimePeriod(RelativeTimeFilterData.DAY_FIRST);
        BaseFilterObjectFactory factory = (BaseFilterObjectFactory) model.getFilterObjectFactory();
        // IS_BETWEEN takes exactly two values, here the two relative dates, low bound first.
        FilterLogicTestNodeInterface node = factory.newTestNode(null, null, renewal, factory.IS_BETWEEN.getCondition(), false,
            Arrays.asList(firstDay, new RelativeTimeFilterData(TimePeriod.PERIOD_TODAY)), model.getDataSource());
        assertEquals("[the first day of the current year, today]", node.getTestValuesList().toString());

        model.addSelection(node);
        assertTrue(model.commitChanges());
        // Relative values are not turned into fixed dates: they are written as date functions of
        // TODAY(), so the filter keeps meaning this year whenever it runs.
        assertEquals("WHERE (INTNX('YEAR', TODAY(), CUSTOMER_ID - 2, 'SAME') BETWEEN INTNX('YEAR', TODAY(), 0, 'BEGINNING') AND TODAY())",
            filterCode());
        BusinessQueryToTableModelAdapter table = new BusinessQueryToTableModelAdapter(query);
        // Of the rows, only one renewal date falls between the first day of the year and today,
        // and the table reads it as Bo Chen.
        assertEquals(1, table.getRowCount());
        assertEquals("Bo Chen", table.getValueAt(0, 0));
    }

    /** The values of a category with a lookup come from the compute server; a picked value is written quoted. */
    @Test
    public void categoryValuesComeFromComputeServer() throws Exception {
        AdvancedFilterModelInterface model = newModel();
        DataItem country = ShopMaps.item(map, "Country");
        FilterLogicTestNodeInterface node = equal(model, country, "'US'");
        // Country has no lookup yet, so the model offers no value provider for the node's first
        // value.
        assertEquals(null, ((SearchValueProviderModelInterface) model).getValueProvider(node, 0));

        ((DataItemImpl) country).setLookupType(LookupByDataItem.VALUE);
        ValueProviderInterface provider = ((SearchValueProviderModelInterface) model).getValueProvider(node, 0);
        List values = (List) provider.getValues(Locale.US);
        assertEquals("[ES, US]", values.toString());

        // The second fetched value, a ValueItem for US, is used as the test value, and the next
        // assertions show it written quoted as 'US'.
        model.addSelection(equal(model, country, (ValueItem) values.get(1)));
        assertTrue(model.commitChanges());
        assertEquals("WHERE (table0.COUNTRY = 'US')", filterCode());
    }

    /**
     * OLAP: a member filter on a country and on a customer of the other country learns from the
     * cube's members which of them is left without its parent.
     */
    @Test
    public void memberFilterOnCubeFindsTheMemberWhoseParentIsLeftOut() throws Exception {
        AdvancedFilterModelInterface model = new BusinessQueryToAdvancedFilterModelAdapter(SalesCube.query());
        // The cube query's first filter item is Geography, and its first actual value is the
        // hierarchy's root member, used as a TreeNode.
        FilterItemInterface item = (FilterItemInterface) model.getDataSource().getFilterItemList().get(0);
        TreeNode all = (TreeNode) item.getActualValues().getFirstValues(100).get(0);
        // The values are the root's second child, ES, and the first customer under its first
        // child, US, as the tuples asserted below show.
        FilterLogicTestNodeInterface node = model.getFilterObjectFactory().newTestNode(null, null, item.getItem(),
            ComparisonOperator.COMPARE_EQ, false, Arrays.asList(new Object[] { all.getChildAt(1), all.getChildAt(0).getChildAt(0) }),
            model.getDataSource());
        MemberFilterExpression filter = (MemberFilterExpression)
            ((BaseAdvancedFilterObjectFactory) model.getFilterObjectFactory()).newFilterExpression(node);

        // The level root is the Country level, the top level among the chosen members.
        assertEquals("[Geography].[Country]", filter.getMemberLevelRoot());
        List tuples = filter.getFilterTupleList();
        assertEquals(2, tuples.size());
        MemberTuple es = (MemberTuple) tuples.get(0);
        // ES is filtered as a parent of its members and keeps its own parent, so it is not
        // orphaned.
        assertTrue(es.isFilterParent() && !es.isOrphaned());
        MemberTuple ann = (MemberTuple) tuples.get(1);
        assertEquals("[Geography].[All Geography].[US].[Ann Baker]", ann.getName());
        // Ann Baker is picked without US, so US is recorded as her lost ancestor.
        assertEquals("[[Geography].[All Geography].[US]]", ann.getLostAncestors().toString());
    }

    /** OLAP: the query's member filter, opened and committed, is kept; the commit reports that it wrote nothing. */
    @Test
    public void commitOnCubeQueryKeepsItsFilter() throws Exception {
        DataSelection cubeQuery = SalesCube.query();
        AdvancedFilterModelInterface model = new BusinessQueryToAdvancedFilterModelAdapter(cubeQuery);
        FilterItemInterface item = (FilterItemInterface) model.getDataSource().getFilterItemList().get(0);
        TreeNode all = (TreeNode) item.getActualValues().getFirstValues(100).get(0);
        // A member filter for ES alone, built by the factory, becomes the query's only filter
        // before a fresh adapter opens it.
        FilterItem filter = cubeQuery.getBusinessModel().newFilterItem();
        filter.setExpression(((BaseAdvancedFilterObjectFactory) model.getFilterObjectFactory()).newFilterExpression(
            model.getFilterObjectFactory().newTestNode(null, null, item.getItem(), ComparisonOperator.COMPARE_EQ, false,
                Collections.singletonList(all.getChildAt(1)), model.getDataSource())));
        cubeQuery.setFilters(Collections.singletonList(filter));

        // The adapter reads the member filter and writes nothing back: commitChanges returns false
        // and the filter list holds the same single filter.
        boolean committed = new BusinessQueryToAdvancedFilterModelAdapter(cubeQuery).commitChanges();
        assertEquals(Collections.singletonList(filter), cubeQuery.getFilters());
        assertFalse(committed);
    }

    /** OLAP: a condition on a member property of Geography (Currency = EUR) is written with its value and reads back with it. */
    @Test
    public void qualifiedConditionOnCubeKeepsItsValues() throws Exception {
        AdvancedFilterModelInterface model = new BusinessQueryToAdvancedFilterModelAdapter(SalesCube.query());
        FilterItemInterface item = (FilterItemInterface) model.getDataSource().getFilterItemList().get(0);
        BaseAdvancedFilterObjectFactory factory = (BaseAdvancedFilterObjectFactory) model.getFilterObjectFactory();
        // This overload takes a qualifier list; the first qualifier of Geography is the member
        // property compared with EUR.
        FilterLogicTestNodeInterface node = factory.newTestNode(null, null, item.getItem(),
            Collections.singletonList(item.getQualifierList().get(0)), ComparisonOperator.COMPARE_EQ, false,
            Collections.singletonList("EUR"), model.getDataSource());
        DataBasedFilterExpression filter = (DataBasedFilterExpression) factory.newFilterExpression(node);

        assertEquals("[EUR]", filter.getRightExpression().toString());
        // A test node built back from the expression yields the same single value, so the value
        // survives the round trip.
        assertEquals("[EUR]", factory.newTestNode(null, null, filter, model.getDataSource()).getTestValuesList().toString());
    }

    /** NOT over the map's filter AND a condition: a negated one-sided compound that runs, and is written and read back. */
    @Test
    public void notOverMapFilterAndConditionRunsAndReadsBack() throws Exception {
        AdvancedFilterModelInterface model = newModel();
        // The tree is built by hand: NOT over an AND of a reference to the map's US filter and a
        // Name condition, which the model's own editing calls do not produce.
        LogicalConditionNode and = new LogicalConditionNode(ConditionalRelationType.AND);
        and.add(new FilterReferenceNode(map.getObjects(0, FilterItem.class).get(0)));
        and.add((MutableTreeNode) equal(model, ShopMaps.item(map, "Name"), "'Ann Baker'"));
        NotNode not = new NotNode();
        not.add(and);
        // The transform expands the referenced filter in place, so the code shows its Country
        // condition inside the negated AND.
        query.setFilters(Collections.singletonList(new LogicTreeToFilterItemTransform(model.getFilterObjectFactory()).transform(not)));
        assertEquals("WHERE (NOT (((table0.COUNTRY = 'US' AND table0.NAME = 'Ann Baker'))))", filterCode());

        // The map is saved to the shared Shop folder before the query's written XML is read back
        // through the map's metadata service in a new session.
        map.save(ShopMaps.shopFolder(ShopMaps.newSession()), "saved", null);
        DataSelection read = DataSelectionFactory.readDataSelection(query.write(DocumentBuilderFactory.newInstance()
            .newDocumentBuilder().newDocument().createElement("Saved")), Collections.EMPTY_MAP, map.getMetadataService(), ShopMaps.newSession());
        // The reread tree shows the referenced filter as its Country condition, not as a
        // reference.
        assertEquals("NOT\n  AND\n    Country Equal to or in list ['US']\n    Name Equal to or in list ['Ann Baker']\n",
            shape(new BusinessQueryToAdvancedFilterModelAdapter(read).getSelectionTree().getRoot(), ""));
        BusinessQueryToTableModelAdapter table = new BusinessQueryToTableModelAdapter(read);
        // NOT (US and Ann Baker) leaves the two other customers, Bo Chen and Carla Diaz.
        assertEquals(2, table.getRowCount());
        assertEquals("Bo Chen Carla Diaz", table.getValueAt(0, 0) + " " + table.getValueAt(1, 0));
    }
}
