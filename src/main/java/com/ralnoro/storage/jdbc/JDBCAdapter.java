package com.ralnoro.storage.jdbc;

import com.ralnoro.util.log.LoggerRepository;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the adapters that show the rows of a {@link java.sql.ResultSet} through a Swing
 * model. The rows are read ahead in blocks and kept, so that a model made on a result set
 * that its caller closes afterwards (as the show detail selector does) still shows them.
 */
public abstract class JDBCAdapter {

    /** The result set the adapter reads. */
    protected ResultSet resultSet;

    /** The metadata of the result set. */
    protected ResultSetMetaData meta;

    /** True when character values are returned without their trailing blanks. */
    protected boolean trimUsed = true;

    /** The number of rows a forward-only result set is read ahead by. */
    protected int readAheadAmount = 1000;

    /** True when the row count is the true count of the result, read to its end. */
    protected boolean trueRowCountCalculated;

    /** The rows read from a forward-only result set (Object[] each). */
    private final List rows = new ArrayList();

    /** True once a forward-only result set has been read to its end. */
    private boolean lastRowRead;

    /**
     * Field initializers of this class have run by now, but those of a subclass have not.
     * rowsAdded may therefore run in a subclass whose own fields are still null.
     */
    protected JDBCAdapter(ResultSet resultSet) {
        this.resultSet = resultSet;
        if (resultSet != null) {
            try {
                meta = resultSet.getMetaData();
                // Reads the first block, rows 0 to 999 with the default amount. A setter called
                // afterwards cannot change the size of this first read.
                readTo(readAheadAmount - 1);
            } catch (SQLException e) {
                LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
            }
        } else {
            // With no result set there are no rows, so the count is final at 0.
            lastRowRead = true;
        }
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public boolean isTrimUsed() {
        return trimUsed;
    }

    public void setTrimUsed(boolean trimUsed) {
        this.trimUsed = trimUsed;
    }

    public int getReadAheadAmount() {
        return readAheadAmount;
    }

    public void setReadAheadAmount(int readAheadAmount) {
        // At least 1, so that every read-ahead moves forward by a row or more.
        this.readAheadAmount = Math.max(1, readAheadAmount);
    }

    public boolean isTrueRowCountCalculated() {
        return trueRowCountCalculated;
    }

    public void setTrueRowCountCalculated(boolean calculated) {
        trueRowCountCalculated = calculated;
    }

    /**
     * True when the row count given is the count of all the rows of the result.
     */
    public boolean isAccurateRowCountAvailable() {
        // Only a read that reached the end of the result makes the count final.
        // trueRowCountCalculated only asks for such a read.
        return lastRowRead;
    }

    /**
     * Returns the number of columns of the result.
     */
    protected int getResultColumnCount() {
        try {
            return meta == null ? 0 : meta.getColumnCount();
        } catch (SQLException e) {
            LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Returns the number of rows: all of them when the true row count is calculated, else
     * those read so far.
     */
    protected int getResultRowCount() {
        if (resultSet == null) {
            return 0;
        }
        try {
            if (trueRowCountCalculated) {
                // Reads until the result ends, so the count covers all the rows.
                readTo(Integer.MAX_VALUE - 1);
            }
        } catch (SQLException e) {
            LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
        }
        return rows.size();
    }

    /**
     * Returns the value of a cell (row and column from 0), or null when there is no such row.
     * The rows are read ahead past the row asked for.
     */
    protected Object getResultValueAt(int row, int column) {
        if (resultSet == null || row < 0) {
            return null;
        }
        try {
            // Asking for the last row read, or any row past it, reads the next block. With 1000
            // rows held (0 to 999), asking for row 999 reads up to row 1999.
            if (row >= rows.size() - 1 && !lastRowRead) {
                readTo(row + readAheadAmount);
            }
            // A row past the end of the result gives null.
            return row < rows.size() ? ((Object[]) rows.get(row))[column] : null;
        } catch (SQLException e) {
            LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Reads the rows of the result set up to the row (from 0) or its end, and tells
     * the subclass of the rows added.
     */
    private void readTo(int row) throws SQLException {
        int first = rows.size();
        int columns = getResultColumnCount();
        // Stops at the row asked for or at the end of the result, whichever comes first. The end
        // is recorded once and never read past again.
        while (!lastRowRead && rows.size() <= row) {
            if (resultSet.next()) {
                Object[] values = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    values[i] = retrieveValueAt(i + 1, resultSet);
                }
                rows.add(values);
            } else {
                lastRowRead = true;
            }
        }
        // Listeners hear once per read, for the whole run of new rows, and only when a row was
        // added.
        if (rows.size() > first) {
            rowsAdded(first, rows.size() - 1);
        }
    }

    /**
     * Called when rows of a forward-only result set have been read, for the subclass to tell
     * its listeners.
     */
    protected void rowsAdded(int firstRow, int lastRow) {
    }

    /**
     * Reads the value of a column (from 1) in the current row of the result set; character
     * values lose their trailing blanks when trimming is used.
     */
    protected Object retrieveValueAt(int col, ResultSet result) throws SQLException {
        Object value = result.getObject(col);
        if (value instanceof String && trimUsed) {
            value = trimTrailing((String) value);
        }
        return value;
    }

    private static String trimTrailing(String value) {
        int end = value.length();
        // Only blanks (' ') are removed, not tabs or other white space. For example "AB  " becomes
        // "AB".
        while (end > 0 && value.charAt(end - 1) == ' ') {
            end--;
        }
        return value.substring(0, end);
    }

    /**
     * Closes the result set.
     */
    public void close() {
        // The rows already read are kept.
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
                LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
            }
        }
    }
}
