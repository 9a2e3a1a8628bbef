/*
 * Checks that BusinessQueryToOLAPDataSetAdapter turns a business query on the SALES cube, built by
 * SalesCube.query, into MDX. The adapter runs that MDX and exposes the result through axes, tuples
 * and cells. The first test checks the statement, the cube name, the axis labels, one member's
 * metadata and the cells. The second test expects the constructor itself to fail for a member the
 * cube lacks, so the query runs when the adapter is built.
 */
package com.ralnoro.storage.iquery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.storage.olap.TupleElementInterface;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class BusinessQueryToOLAPDataSetAdapterTest {

    @Test
    public void runsTheGeneratedMdxOnTheCube() throws Exception {
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(SalesCube.query());

        String mdx = dataSet.getQueryStatement();
        // (?s) lets dot match line breaks. The pattern fixes only the order: the Amount measure
        // set on columns, the members of the Country level on rows, then FROM [SALES] at the end.
        assertTrue(mdx, mdx.matches("(?s).*\\{\\[Measures\\]\\.\\[Amount\\]\\}.*ON COLUMNS.*"
            + "\\{\\[Geography\\]\\.\\[Country\\]\\.MEMBERS\\}.*ON ROWS\\s*FROM \\[SALES\\]\\s*"));
        assertEquals("SALES", dataSet.getCubeName());
        assertEquals(Arrays.asList("Amount"), SalesCube.labels(dataSet, 0));
        assertEquals(Arrays.asList("US", "ES"), SalesCube.labels(dataSet, 1));
        // Axis 1 holds the rows. The US member's name is its full path under the All member, while
        // its level name names only the level; it has two children.
        TupleElementInterface us = dataSet.getResultSetMetadata().getAxis(1).getTuple(0).getElement(0);
        assertEquals("[Geography].[All Geography].[US]", us.getName());
        assertEquals("[Geography].[Country]", us.getUniqueLevelName());
        assertEquals(2, us.getChildCount());
        // Reads cells from index 0 to the last. There is one Amount per row, US first, in the row
        // order asserted above.
        assertArrayEquals(new Object[] { 235.75, 210.0 }, dataSet.getCells(0, dataSet.getCellCount() - 1));
    }

    @Test
    public void aQueryTheOlapServerRejectsLeavesNoDataSet() throws Exception {
        DataSelection query = SalesCube.query();
        // The filter names FR, which the cube lacks, and is added as a step on the first ROW
        // result item.
        DataItemMemberFilter members = new DataItemMemberFilter();
        StringExpression fr = new StringExpression();
        fr.setText("[Geography].[All Geography].[FR]");
        members.setMemberNames(Collections.singletonList(fr));
        ((DataItem) query.getResultItems(Role.ROW).get(0)).addStep(members);
        try {
            new BusinessQueryToOLAPDataSetAdapter(query);
            fail("a member the cube does not have was accepted");
        }
        catch (IllegalStateException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof DataRetrievalException);
        }
    }
}
