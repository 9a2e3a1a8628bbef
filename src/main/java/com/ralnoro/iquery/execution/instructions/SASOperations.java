package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.dataretrieval.OfflineResultSetConfiguration;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.relational.offline.CachedTabularResultSet;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.TabularResultSet;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.rio.MVAConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;

/**
 * The JDBC steps of a tabular run: a connection over the context's workspace, a statement,
 * the query that reads the result table, and the result set that holds it.
 */
public class SASOperations {

    private SASOperations() {
    }

    /** @return a new JDBC connection over the workspace of the context */
    public static Connection createConnection(ExecutionContext context, ExecutionOptions options) throws ExecutionException {
        try {
            // The options are not used here. The connection is opened with empty properties.
            return new MVAConnection(context.getWorkspace(), new Properties());
        }
        catch (SQLException e) {
            Logger.error(e.getLocalizedMessage(), SASOperations.class, e);
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("SASOperations.createConnection.SQLException.txt"));
        }
    }

    /** @return a scrollable read-only statement that reads at most the rows that the options allow */
    public static Statement createStatement(Connection connection, ExecutionOptions options) throws ExecutionException {
        try {
            // Scroll-insensitive and read-only, so callers can move freely through the rows, which
            // do not change under them.
            Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // Null options, or a row limit of 0 or less, leave the driver's default, which is no
            // limit.
            if (options != null && options.getMaxRows() > 0) {
                statement.setMaxRows(options.getMaxRows());
            }
            return statement;
        }
        catch (SQLException e) {
            Logger.error(e.getLocalizedMessage(), SASOperations.class, e);
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("SASOperations.createStatement.SQLException.txt"));
        }
    }

    public static Statement createStatement(ExecutionContext context, Connection connection, ExecutionOptions options) throws ExecutionException {
        // Same as createStatement(connection, options). The context is not used.
        return createStatement(connection, options);
    }

    /** @return the rows that the statement text selects */
    public static ResultSet createTable(ExecutionContext context, Statement statement, String jdbcStatement) throws ExecutionException {
        // A null statement is rejected before anything is logged or sent to the server.
        if (jdbcStatement == null) {
            throw new ExecutionException(IQDataServicesResourceBundle.getStringResource("SASOperations.createTable.NoStatement.txt"));
        }
        try {
            // Logged before it runs, so a failing query is in the running log, followed by the
            // error text.
            context.appendRunningLog(jdbcStatement + "\n");
            return statement.executeQuery(jdbcStatement);
        }
        catch (SQLException e) {
            Logger.error(e.getLocalizedMessage(), SASOperations.class, e);
            context.appendRunningLog(e.getLocalizedMessage() + "\n");
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("SASOperations.createTable.SQLException.txt"));
        }
    }

    /**
     * Wraps the rows in a result set with the run's log. The rows are copied into memory and
     * the server's result closed when asked, or when the policy enables offline result sets.
     */
    public static TabularResultSet createTabularResultSet(ResultSet jdbcResultSet, ExecutionContext context, boolean offline) throws ExecutionException {
        RetrievalPolicy policy = context.getRetrievalPolicy();
        // With no policy, offline copying happens only when the caller asks for it.
        OfflineResultSetConfiguration offlineConfig = policy == null ? null : policy.getOfflineResultSetConfiguration();
        TabularResultSet result;
        // Either the caller's flag or the policy's setting is enough to copy the rows into memory.
        if (offline || (offlineConfig != null && offlineConfig.isOfflineResultSetsEnabled())) {
            result = new CachedTabularResultSet(jdbcResultSet);
        }
        else {
            result = new TabularResultSet(jdbcResultSet);
        }
        // The log snapshot is taken here. Anything appended to the context later is not in the
        // result.
        result.setSASLog(context.getRunningLog());
        result.setResultSetDate(new Date());
        return result;
    }
}
