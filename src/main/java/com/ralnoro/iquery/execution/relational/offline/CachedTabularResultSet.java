package com.ralnoro.iquery.execution.relational.offline;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.TabularResultSet;
import com.ralnoro.iquery.util.Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * A tabular result read fully into memory (offline): the server's result set, statement and
 * connection are closed once the rows are copied. It also keeps the instructions that made it,
 * so that they can be shown.
 */
public class CachedTabularResultSet extends TabularResultSet {

    /**
     * Never null: setInstructions turns null into an empty list.
     */
    private List _instructions = new ArrayList();

    /** Copies the rows of the JDBC result set, then closes it with its statement and connection. */
    public CachedTabularResultSet(ResultSet jdbcResultSet) throws ExecutionException {
        try {
            // The rows are copied into memory before anything is closed. A failure while copying
            // leaves the server's result open.
            CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
            rows.populate(jdbcResultSet);
            // Statement and connection are fetched while the result set is still open. JDBC
            // methods on a closed result set throw SQLException.
            Statement statement = jdbcResultSet.getStatement();
            Connection connection = statement == null ? null : statement.getConnection();
            // Closed in the order result set, statement, connection. If one close throws, the
            // later ones stay open and no rows are set.
            jdbcResultSet.close();
            if (statement != null) {
                statement.close();
            }
            if (connection != null) {
                connection.close();
            }
            setResultSet(rows);
        }
        catch (SQLException e) {
            Logger.error(e.getLocalizedMessage(), this, e);
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("CachedTabularResultSet.SQLException.txt"));
        }
    }

    public void close() throws ExecutionException {
        try {
            // Only the in-memory rows are closed here, since the server's objects were already
            // closed in the constructor.
            Object rows = getResultSet();
            if (rows != null) {
                ((ResultSet) rows).close();
            }
            // Reached only when close succeeds. After a failure the rows stay set, and close can
            // be tried again.
            setResultSet(null);
        }
        catch (SQLException e) {
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("TabularResultSet.close.SQLException.txt"));
        }
    }

    public List getInstructions() {
        return _instructions;
    }

    public void setInstructions(List instructions) {
        _instructions = instructions == null ? new ArrayList() : instructions;
    }

    /** @return the instructions that made this result, a line each */
    public String getInstructionsText() {
        StringBuffer text = new StringBuffer();
        for (Iterator i = _instructions.iterator(); i.hasNext();) {
            // Each instruction is written through its toString(), such as MDX or option text, one
            // per line.
            text.append(i.next()).append('\n');
        }
        return text.toString();
    }
}
