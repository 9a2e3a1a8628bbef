package com.ralnoro.iquery.strategies.sas.oma.olapv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASMDX.ISession;

import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.storage.iquery.BusinessQueryToOLAPDataSetAdapter;
import com.ralnoro.storage.iquery.SalesCube;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

public class PreFilterDLLGenerationTest {

    /** Amount alone, filtered on Geography = [ES]: the filter reaches the session as its parent filter. */
    @Test
    public void aMemberFilterOnAHierarchyThatNoAxisShowsFiltersTheCells() throws Exception {
        assertArrayEquals(new Object[] { 210.0 }, amountWhereGeography("[ES]", false));
    }

    /** Negated, Geography is not [ES]: the filtered total leaves out ES and the customers under it. */
    @Test
    public void aNegatedMemberFilterLeavesOutTheMemberAndItsDescendants() throws Exception {
        assertArrayEquals(new Object[] { 235.75 }, amountWhereGeography("[ES]", true));
    }

    /** The members of a filter are read on a session of the OLAP server that closing their data set ends. */
    @Test
    public void theDataSetOfAFiltersMembersClosesTheSessionItOpened() throws Exception {
        DataItem geography = (DataItem) SalesCube.query().getResultItems(Role.ROW).get(0);
        StringExpression member = new StringExpression();
        member.setText("[Geography].[All Geography].[ES]");
        OLAPDataSet dataSet = MDXGenerationUtil.buildResultSet(Collections.singletonList(member),
            geography.getBusinessModel(), new ArrayList());
        ISession session = (ISession) dataSet.getConnection();
        dataSet.close();
        try {
            session.CubeMetadata(null, null, "SALES", new boolean[0]);
            fail("the session stays open after its data set is closed");
        }
        catch (GenericError e) {
        }
    }

    /** The cells of Amount alone, run through the default adapter with a member filter on Geography. */
    private static Object[] amountWhereGeography(String country, boolean negated) throws Exception {
        DataSelection query = SalesCube.query();
        DataItem geography = (DataItem) query.getResultItems(Role.ROW).get(0);
        query.removeResultItem(geography);
        MemberFilterExpression members = new MemberFilterExpression();
        members.setWhatToCompare(geography);
        StringExpression member = new StringExpression();
        member.setText("[Geography].[All Geography]." + country);
        members.setMemberNames(Collections.singletonList(member), geography);
        members.setIsNegated(negated);
        FilterItem filter = query.newFilterItem();
        filter.setLabel(country);
        filter.setExpression(members);
        query.setFilters(Collections.singletonList(filter));
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(query);
        return dataSet.getCells(0, dataSet.getCellCount() - 1);
    }
}
