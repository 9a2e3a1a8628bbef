package com.ralnoro.iquery.strategies.sas.oma.relational;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.ShopMaps;
import com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.storage.iquery.BusinessQueryToTableModelAdapter;
import java.sql.ResultSet;
import java.util.Collections;
import org.junit.Test;

/**
 * Relational queries whose code has steps after the SQL (totals, fractions of the grand total,
 * ranks, the summary of a query with rows and its ranks, filters and sorts), run on the compute
 * server's stand-in.
 */
public class RelationalStrategyTest {

    @Test
    public void grandTotalRowFollowsTheRows() throws Exception {
        DataSelection query = query(Role.COLUMN, "Country", "Amount");
        query.setTotalType("GRANDTOTAL", Role.COLUMN);
        assertEquals("ES|210.00|\nUS|235.75|\nnull|445.75|\n", rows(query));
    }

    /** Each name's share of the total, sorted by amount after the step that computes the shares. */
    @Test
    public void percentOfGrandTotalGivesEachShare() throws Exception {
        DataSelection query = query(Role.COLUMN, "Name", "Amount");
        DataItemReference amount = (DataItemReference) query.getResultItems().get(1);
        DataItem percent = percentOfGrandTotal(query, amount);
        percent.setFormat("PERCENT10.2");
        percent.setUsage(DataItemActionType.USAGE_AGGREGATE);
        percent.setLabel("Amount %");
        amount.setSortDirection(DataItemActionType.SORT_DESCENDING);
        query.setSortOrderPrecedence(Collections.singletonList(amount));

        BusinessQueryToTableModelAdapter table = new BusinessQueryToTableModelAdapter(query);
        assertEquals("Name|Amount|Amount %", table.getColumnName(0) + "|" + table.getColumnName(1) + "|" + table.getColumnName(2));
        String[] names = { "Carla Diaz", "Ann Baker", "Bo Chen" };
        double[] amounts = { 210, 200.5, 35.25 };
        for (int row = 0; row < names.length; row++) {
            assertEquals(names[row], table.getValueAt(row, 0));
            assertEquals(amounts[row] / 445.75, Double.parseDouble(String.valueOf(table.getValueAt(row, 2))), 1e-9);
        }
    }

    /** The share of an average is divided by the average of all the rows, not by a sum of averages. */
    @Test
    public void percentOfNonAdditiveMeasureDividesByTheTotalOfTheDetail() throws Exception {
        DataSelection query = query(Role.COLUMN, "Country", "Amount");
        DataItem amount = (DataItem) query.getResultItems().get(1);
        amount.setAggregationType(query.getServerProperties().getFunctionByNameID(FunctionNameID.AVG));
        DataItem percent = percentOfGrandTotal(query, amount);
        percent.setUsage(DataItemActionType.USAGE_AGGREGATE);
        String[] rows = rows(query).split("\n");
        // ES has one order of 210, US three averaging 78.58; the four orders average 111.4375
        assertEquals(210 / 111.4375, Double.parseDouble(rows[0].split("\\|")[2]), 1e-9);
        assertEquals(235.75 / 3 / 111.4375, Double.parseDouble(rows[1].split("\\|")[2]), 1e-9);
    }

    @Test
    public void rowRoleQueryReturnsSummaryRows() throws Exception {
        DataSelection query = query(Role.ROW, "Country", "Amount");
        // _TYPE_ 0 is the total over all countries, 1 a row per country
        assertEquals("null|0|445.75|\nES|1|210.00|\nUS|1|235.75|\n", rows(query));
    }

    /** A distinct count has no PROC SUMMARY statistic: its total is computed in SQL and merged in. */
    @Test
    public void grandTotalOfQueryWithDistinctCountRuns() throws Exception {
        DataSelection query = query(Role.COLUMN, "Country", "Amount", "Name");
        DataItem names = (DataItem) query.getResultItems().get(2);
        names.setUsage(DataItemActionType.USAGE_AGGREGATE);
        names.setAggregationType(query.getServerProperties().getFunctionByNameID(FunctionNameID.COUNT_DISTINCT));
        query.setTotalType("GRANDTOTAL", Role.COLUMN);
        String rows = rows(query);
        assertTrue(rows, rows.startsWith("ES|210.00|1|\nUS|235.75|2|\nnull|445.75|"));
    }

    /** A rank on a measure keeps the top rows of the innermost category; the totals are of those. */
    @Test
    public void rowRoleQueryKeepsTopRowsOfRankedMeasure() throws Exception {
        DataSelection query = query(Role.ROW, "Name", "Amount");
        ((DataItem) query.getResultItems().get(1)).addStep(new DataItemRankFilter(DataItemRankFilter.TOP, 2, false));
        assertEquals("null|0|410.50|\nAnn Baker|1|200.50|\nCarla Diaz|1|210.00|\n", rows(query));
    }

    /**
     * A rank on a category that names no measure keeps its top values, as on a list query (the
     * two last names, not the two largest amounts); the totals are of those.
     */
    @Test
    public void rowRoleQueryKeepsTopValuesOfRankedCategory() throws Exception {
        DataSelection query = query(Role.ROW, "Country", "Name", "Amount");
        DataItem name = (DataItem) query.getResultItems().get(1);
        query.setResultItemRole(name, Role.ROW);
        name.addStep(new DataItemRankFilter(DataItemRankFilter.TOP, 2, false));
        assertEquals("null|null|0|245.25|\nnull|Bo Chen|1|35.25|\nnull|Carla Diaz|1|210.00|\nES|null|2|210.00|\n"
            + "US|null|2|35.25|\nES|Carla Diaz|3|210.00|\nUS|Bo Chen|3|35.25|\n", rows(query));
    }

    /** A filter on a measure keeps the categories whose total meets it, before the summary. */
    @Test
    public void rowRoleQueryFiltersOnMeasure() throws Exception {
        DataSelection query = query(Role.ROW, "Country", "Amount");
        SimpleConditionalExpression_Comparison over = new SimpleConditionalExpression_Comparison();
        over.setLeftExpression((DataItem) query.getResultItems().get(1));
        over.setRightExpression(new ConstantExpression("220", 2));
        over.setComparisonOperator(ComparisonOperator.COMPARE_GT);
        FilterItem filter = query.newFilterItem();
        filter.setExpression(over);
        query.addBusinessItem(filter);
        query.setFilters(Collections.singletonList(filter));
        assertEquals("null|0|235.75|\nUS|1|235.75|\n", rows(query));
    }

    /** Sort criteria naming a measure survive the copy of the query that the summary path makes. */
    @Test
    public void rowRoleQuerySortedByMeasureRuns() throws Exception {
        DataSelection query = query(Role.ROW, "Country", "Amount");
        query.setSortCriteria(Collections.singletonList(query.getResultItems().get(1)), Role.ROW);
        query.setSortDirection(BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING, Role.ROW);
        assertEquals("null|0|445.75|\nES|1|210.00|\nUS|1|235.75|\n", rows(query));
    }

    /** Top n rows by the ranked item; with ties kept, the rank's own step (bottom 1 here). */
    @Test
    public void rankedListQueryReturnsOnlyTopRows() throws Exception {
        DataSelection query = query(Role.COLUMN, "Name", "Amount");
        DataItem amount = (DataItem) query.getResultItems().get(1);
        amount.addStep(new DataItemRankFilter(DataItemRankFilter.TOP, 2, false));
        assertEquals("Carla Diaz|210.00|\nAnn Baker|200.50|\n", rows(query));

        query = query(Role.COLUMN, "Name", "Amount");
        amount = (DataItem) query.getResultItems().get(1);
        amount.addStep(new DataItemRankFilter(DataItemRankFilter.BOTTOM, 1, true));
        String code = new QueryConnector().getPhysicalQuery(query);
        assertTrue(code, code.contains("PROC RANK data="));
        assertEquals("Bo Chen|35.25|\n", rows(query));
    }

    /** A table that names no server is read on the server of the query's other tables. */
    @Test
    public void tableWithoutServerRunsOnTheOtherTablesServer() throws Exception {
        DataSelection query = query(ShopMaps.newShopMap(ShopMaps.newSession(), "Shop", false), Role.COLUMN, "Country", "Amount");
        assertEquals("ES|210.00|\nUS|235.75|\n", rows(query));
    }

    /** A query of these data items of the SHOP map, the first in the given role, the others columns. */
    private static DataSelection query(Role role, String... labels) throws Exception {
        return query(ShopMaps.newShopMap(ShopMaps.newSession(), "Shop"), role, labels);
    }

    private static DataSelection query(InformationMapImpl map, Role role, String... labels) throws Exception {
        DataSelection query = DataSelectionFactory.newDataSelection(map);
        for (int i = 0; i < labels.length; i++) {
            DataItemReference item = query.newDataItemReference(ShopMaps.item(map, labels[i]));
            query.addBusinessItem(item);
            query.addResultItem(item, i == 0 ? role : Role.COLUMN);
        }
        return query;
    }

    /** The rows of the query's result, each cell followed by "|". */
    /** A result item that is the numerator's fraction of its grand total, as the percent selector makes it. */
    private static DataItem percentOfGrandTotal(DataSelection query, DataItem numerator) throws Exception {
        DataItem percent = query.newDataItem();
        query.addBusinessItem(percent);
        query.addResultItem(percent, Role.COLUMN);
        FractionOfTotalExpression fraction = new FractionOfTotalExpression();
        fraction.setNumerator(numerator);
        fraction.setDenominatorType(1);
        percent.setExpression(fraction);
        return percent;
    }

    private static String rows(DataSelection query) throws Exception {
        QueryConnector connector = new QueryConnector();
        ResultSetInterface result = (ResultSetInterface) connector
            .retrieveQueryResultMap(Collections.singletonList(query)).get(query.getID());
        ResultSet rs = (ResultSet) result.getResultSet();
        StringBuffer rows = new StringBuffer();
        while (rs.next()) {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                rows.append(rs.getObject(i)).append('|');
            }
            rows.append('\n');
        }
        connector.closeResult(result);
        return rows.toString();
    }

    /** With a distinct count as the only measure, the summary that the SQL total merges into is still made. */
    @Test
    public void grandTotalOfDistinctCountOnlyRuns() throws Exception {
        DataSelection query = query(Role.COLUMN, "Country", "Name");
        DataItem names = (DataItem) query.getResultItems().get(1);
        names.setUsage(DataItemActionType.USAGE_AGGREGATE);
        names.setAggregationType(query.getServerProperties().getFunctionByNameID(FunctionNameID.COUNT_DISTINCT));
        query.setTotalType("GRANDTOTAL", Role.COLUMN);
        assertEquals("ES|1|\nUS|2|\nnull|2|\n", rows(query));
    }

    /** A negated group of one condition keeps the rows that the condition leaves out. */
    @Test
    public void negatedGroupOfOneConditionFilters() throws Exception {
        DataSelection query = query(Role.COLUMN, "Country", "Amount");
        SimpleConditionalExpression_Comparison isUs = new SimpleConditionalExpression_Comparison();
        isUs.setLeftExpression((DataItem) query.getResultItems().get(0));
        isUs.setRightExpression(new ConstantExpression("US", 3));
        isUs.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
        MultipleConditionalExpression notUs = new MultipleConditionalExpression();
        notUs.setRelationType(ConditionalRelationType.AND);
        notUs.addExpression(isUs);
        notUs.setIsNegated(true);
        FilterItem filter = query.newFilterItem();
        filter.setExpression(notUs);
        query.addBusinessItem(filter);
        query.setFilters(Collections.singletonList(filter));
        assertEquals("ES|210.00|\n", rows(query));
    }
}
