/*
 * Tests that steps attached to the Geography row item of the sales cube query change the generated
 * MDX and the rows returned: a bottom rank by Amount, a member filter, a negated member filter, a
 * member property filter and a rank by a measure's name. Each test takes a new query from
 * SalesCube.query, adds steps to its first row item, and reads the statement text and row labels
 * through a BusinessQueryToOLAPDataSetAdapter. Where a step changes after the adapter exists,
 * refreshBusinessQuery makes it generate the MDX again.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberPropertiesFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.storage.iquery.BusinessQueryToOLAPDataSetAdapter;
import com.ralnoro.storage.iquery.SalesCube;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class StepManagerTest {

    /**
     * One data set serves three step states in turn: rank, member filter, then the same filter
     * negated.
     */
    @Test
    public void rankAndMemberStepsOfTheDataItemChangeTheMdxAndTheTuples() throws Exception {
        DataSelection query = SalesCube.query();
        DataItem geography = (DataItem) query.getResultItems(Role.ROW).get(0);
        DataItemRankFilter bottom = new DataItemRankFilter(DataItemRankFilter.BOTTOM, 1);
        // The rank is ordered by the query's first column item, which the MDX shows as the Amount
        // measure.
        bottom.setRankQualifiers(Collections.singletonList(query.getResultItems(Role.COLUMN).get(0)));
        geography.addStep(bottom);
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(query);
        // The statement is the assertion's message, so a failure shows the MDX that was generated.
        assertTrue(dataSet.getQueryStatement(), dataSet.getQueryStatement().contains(
            "BOTTOMCOUNT({{[Geography].[Country].MEMBERS}}, 1, ([Measures].[Amount]))"));
        assertEquals(Arrays.asList("ES"), SalesCube.labels(dataSet, 1));

        // The rank is the item's only step, index 0; it is removed so that the member filter alone
        // decides the rows.
        geography.removeStep(0);
        DataItemMemberFilter members = new DataItemMemberFilter();
        StringExpression es = new StringExpression();
        es.setText("[Geography].[All Geography].[ES]");
        members.setMemberNames(Collections.singletonList(es));
        geography.addStep(members);
        // Without the refresh the data set would keep the MDX built for the rank step.
        dataSet.refreshBusinessQuery(query);
        assertEquals(Arrays.asList("ES"), SalesCube.labels(dataSet, 1));

        // Negating the step already on the item is enough; after a refresh the MDX becomes EXCEPT
        // over the Country members, and only US remains.
        members.setIsNegated(true);
        dataSet.refreshBusinessQuery(query);
        assertTrue(dataSet.getQueryStatement(), dataSet.getQueryStatement().contains(
            "EXCEPT({{[Geography].[Country].MEMBERS}}, {[Geography].[All Geography].[ES]})"));
        assertEquals(Arrays.asList("US"), SalesCube.labels(dataSet, 1));
    }

    /** A filter on a member property of the item's levels becomes the query's FILTER (worked out by the server). */
    @Test
    public void memberPropertyStepBecomesAFilterOnTheProperty() throws Exception {
        DataSelection query = SalesCube.query();
        DataItem geography = (DataItem) query.getResultItems(Role.ROW).get(0);
        DataItemMemberPropertiesFilter euro = new DataItemMemberPropertiesFilter();
        euro.setMemberPropertyName("Currency");
        euro.setOperator(ComparisonOperator.COMPARE_EQ);
        StringExpression eur = new StringExpression();
        eur.setText("EUR");
        euro.setRightExpression(Collections.singletonList(eur));
        geography.addStep(euro);
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(query);
        // The FILTER also tests the member's level name, so the Currency condition applies only to
        // Country members.
        assertTrue(dataSet.getQueryStatement(), dataSet.getQueryStatement().contains("FILTER({{[Geography].[Country].MEMBERS}}, "
            + "([Geography].CurrentMember.Level.Name = 'Country') AND [Geography].CurrentMember.Properties('Currency') = 'EUR')"));
    }

    /**
     * Naming the measure as a string, with COUNT, yields the same BOTTOMCOUNT MDX and the same ES
     * row as ranking by the measure's result item.
     */
    @Test
    public void aRankByTheNameOfAMeasureRanksByThatMeasure() throws Exception {
        DataSelection query = SalesCube.query();
        DataItem geography = (DataItem) query.getResultItems(Role.ROW).get(0);
        geography.addStep(new DataItemRankFilter(DataItemRankFilter.BOTTOM, 1,
            new String[] { "[Measures].[Amount]" }, DataItemRankFilter.COUNT));
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(query);
        assertTrue(dataSet.getQueryStatement(), dataSet.getQueryStatement().contains(
            "BOTTOMCOUNT({{[Geography].[Country].MEMBERS}}, 1, ([Measures].[Amount]))"));
        assertEquals(Arrays.asList("ES"), SalesCube.labels(dataSet, 1));
    }
}
