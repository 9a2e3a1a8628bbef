/*
 * Holds one JDBC result set and always reports the TABULAR type. close calls the parent's close
 * first, then closes the result set, its statement and that statement's connection, in that order.
 * The statement and connection are fetched before the result set is closed, because JDBC may
 * refuse getStatement on a closed result set.
 */
package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.util.Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A tabular result read from the compute server: a JDBC result set, with the statement and
 * connection it came from, closed together.
 */
public class TabularResultSet extends AbstractResultSet implements ResultSetInterface {

    private ResultSet _resultSet;

    public TabularResultSet() {
    }

    public TabularResultSet(ResultSet resultSet) {
        _resultSet = resultSet;
    }

    public Object getResultSet() throws ExecutionException {
        return _resultSet;
    }

    public void setResultSet(ResultSet resultSet) {
        _resultSet = resultSet;
    }

    public int getType() throws ExecutionException {
        return TABULAR;
    }

    /** Closes the JDBC result set, its statement and its connection. */
    public void close() throws ExecutionException {
        super.close();
        // The field is null after the no-arg constructor, after setResultSet(null), or after an
        // earlier close, so a repeated close does nothing.
        if (_resultSet == null) {
            return;
        }
        try {
            Statement statement = _resultSet.getStatement();
            // getStatement may return null, and then no connection is closed either.
            Connection connection = statement == null ? null : statement.getConnection();
            _resultSet.close();
            if (statement != null) {
                statement.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        catch (SQLException e) {
            Logger.error(e.getLocalizedMessage(), this, e);
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("TabularResultSet.close.SQLException.txt"));
        }
        finally {
            // Cleared even when closing fails, so the rows cannot be read afterwards and a second
            // close returns at once.
            _resultSet = null;
        }
    }
}
