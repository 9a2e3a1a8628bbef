/*
 * Tests the show-detail (drill-through) path of the sales cube. The first test builds a filter
 * naming a cell by its row and column tuples and indexes and checks that support is granted. It
 * sets the same values on the command, reads the detail TableModel, and then adds a business rule
 * forbidding drill-through to the map, which turns support off. The second test runs a
 * drill-through statement on the adapter's session and uses ListQueries to check which result sets
 * stay open before and after close.
 */
package com.ralnoro.commands.olap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.iom.SASIOMDefs.BooleanSeqHolder;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASMDX.ISession_1_1;
import com.ralnoro.iom.SASMDX.ResultSetTypeSeqHolder;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.storage.iquery.BusinessQueryToOLAPDataSetAdapter;
import com.ralnoro.storage.flattened.sasmdx.FlattenResultSet;
import com.ralnoro.storage.iquery.SalesCube;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.Arrays;

import javax.swing.table.TableModel;

import org.junit.Test;

public class ShowDetailDataCommandTest {

    @Test
    public void showDetailOnTheEsCellReturnsItsDetailRowsUnlessARuleForbidsIt() throws Exception {
        DataSelection query = SalesCube.query();
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(query);
        // The range (0, -1) takes every tuple: the rows are US and ES, the columns the single
        // Amount tuple.
        TupleInterface[] rows = dataSet.getResultSetMetadata().getAxis(1).getTuples(0, -1);
        TupleInterface[] columns = dataSet.getResultSetMetadata().getAxis(0).getTuples(0, -1);
        ActionSupportFilter filter = new ActionSupportFilter();
        filter.setAttribute("model", dataSet);
        filter.setAttribute("rowTuples", rows);
        // Row 1 and column 0 name ES's Amount cell, whose value is 210.0.
        filter.setAttribute("row", Integer.valueOf(1));
        filter.setAttribute("columnTuples", columns);
        filter.setAttribute("column", Integer.valueOf(0));
        ShowDetailDataCommand showDetail = new ShowDetailDataCommand("showDetail");
        showDetail.setModel(dataSet);
        assertTrue(showDetail.isSupported(filter));
        assertEquals(0, showDetail.getCommandStatus(filter));

        // getShowDetailDataModel works from the command's own state, so the cell set in the filter
        // above must be set again here.
        showDetail.setRowTuples(rows);
        showDetail.setRowIndex(1);
        showDetail.setColumnTuples(columns);
        showDetail.setColumnIndex(0);
        TableModel detail = showDetail.getShowDetailDataModel();
        // ES has a single detail row, Carla Diaz, whose 210.0 equals the ES cell.
        assertEquals(1, detail.getRowCount());
        assertEquals("Customer", detail.getColumnName(1));
        assertEquals("Carla Diaz", detail.getValueAt(0, 1));
        assertEquals(210.0, ((Number) detail.getValueAt(0, 2)).doubleValue(), 0);

        InformationMapImpl map = (InformationMapImpl) query.getBaseModel();
        DrillThroughToDetail rule = map.newDrillThroughToDetail();
        rule.setDrillThroughAllowed(false);
        // The rule is added after the command was created, and the next support check already sees
        // it, answering status 2.
        map.addBusinessRule(rule);
        assertFalse(showDetail.isSupported(filter));
        assertEquals(2, showDetail.getCommandStatus(filter));
    }

    /** Detail rows run again on a session leave only the last statement's result open there. */
    @Test
    public void detailRowsRunAgainCloseTheResultOfTheStatementBefore() throws Exception {
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(SalesCube.query());
        ISession_1_1 session = (ISession_1_1) dataSet.getConnection();
        // The adapter's own select is the one result open at the start, as the list compared below
        // relies on.
        String select = openStatements(session)[0];
        String drill = "DRILLTHROUGH SELECT FROM [SALES] WHERE ([Geography].[All Geography].[ES])";
        FlattenResultSet detail = new FlattenResultSet(session, drill, 0);
        // After this run the session must list exactly one result for the drill-through statement
        // beside the adapter's select.
        detail.executeQuery(drill);
        assertEquals(Arrays.asList(select, drill), Arrays.asList(openStatements(session)));
        assertTrue(detail.next());
        // The second column of a detail row holds the customer.
        assertEquals("Carla Diaz", detail.getString(2));
        detail.close();
        // Closing the detail result removes it from the session and leaves the adapter's select
        // open.
        assertEquals(Arrays.asList(select), Arrays.asList(openStatements(session)));
    }

    /** The statements of the results open on the session. */
    private static String[] openStatements(ISession_1_1 session) throws Exception {
        StringSeqHolder statements = new StringSeqHolder();
        // ListQueries fills all four holders; only the statements are read, and the other holders
        // are passed because the call requires them.
        session.ListQueries(statements, new ResultSetTypeSeqHolder(), new BooleanSeqHolder(), new LongSeqHolder());
        return statements.value;
    }
}
