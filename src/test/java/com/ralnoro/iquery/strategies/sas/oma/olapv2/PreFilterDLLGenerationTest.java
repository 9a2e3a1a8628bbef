package com.ralnoro.iquery.strategies.sas.oma.olapv2;

import static org.junit.Assert.assertArrayEquals;

import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.storage.iquery.BusinessQueryToOLAPDataSetAdapter;
import com.ralnoro.storage.iquery.SalesCube;

import java.util.Collections;

import org.junit.Test;

public class PreFilterDLLGenerationTest {

    /** Amount alone, filtered on Geography = [ES]: the filter reaches the session as its parent filter. */
    @Test
    public void aMemberFilterOnAHierarchyThatNoAxisShowsFiltersTheCells() throws Exception {
        DataSelection query = SalesCube.query();
        DataItem geography = (DataItem) query.getResultItems(Role.ROW).get(0);
        query.removeResultItem(geography);
        MemberFilterExpression members = new MemberFilterExpression();
        members.setWhatToCompare(geography);
        StringExpression es = new StringExpression();
        es.setText("[Geography].[All Geography].[ES]");
        members.setMemberNames(Collections.singletonList(es), geography);
        FilterItem filter = query.newFilterItem();
        filter.setLabel("ES");
        filter.setExpression(members);
        query.setFilters(Collections.singletonList(filter));
        // a viewer keeps its connection for the user's session: the query runs where the filter is
        QueryConnector connector = new QueryConnector();
        connector.getRetrievalPolicy().getConnectionConfiguration().setConnectionLifetime(1);
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(query, connector);
        assertArrayEquals(new Object[] { 210.0 }, dataSet.getCells(0, dataSet.getCellCount() - 1));
    }
}
