package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.MultiDimResultSet;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.services.information.metadata.LogicalServerInterface;

import java.util.Date;

/**
 * Runs an MDX query on the OLAP server of a query: the data set comes from the query's
 * OLAPDataSetFactory and is left in the context as a MultiDimResultSet. It runs on the connection
 * kept for the user's session, where generation left the session that carries the query's filters.
 */
public class MDXInstruction extends AbstractExecutionInstruction {

    private final DataSelection _dataSelection;
    private final LogicalServerInterface _logicalServer;
    private final String _mdx;

    public MDXInstruction(DataSelection dataSelection, LogicalServerInterface logicalServer, String mdx) {
        _dataSelection = dataSelection;
        _logicalServer = logicalServer;
        _mdx = mdx;
    }

    public void execute() throws ExecutionException {
        ExecutionContext context = getExecutionContext();
        // The MDX is logged before the data set is fetched, so it is in the running log even when
        // fetching fails.
        context.appendRunningLog(_mdx + "\n");
        // The run uses a policy object built here from the context's policy, and the lifetime is
        // set on that object.
        RetrievalPolicy policy = new RetrievalPolicy(context.getRetrievalPolicy());
        policy.getConnectionConfiguration().setConnectionLifetime(1);
        MultiDimResultSet result = new MultiDimResultSet(OLAPDataSetFactory.getFactory(_dataSelection)
            .getDataSet(_dataSelection, _logicalServer, _mdx, null, policy));
        result.setQuery(_mdx);
        result.setResultSetDate(new Date());
        // Takes the running log as it stands now, including the MDX appended above.
        result.setSASLog(context.getRunningLog());
        // The result is set only after the data set has been fetched. On failure the context's
        // result is left unchanged.
        context.setResult(result);
    }

    public String getMDX() {
        return _mdx;
    }

    public String toString() {
        return _mdx;
    }
}
