/*
 * Presents the detail rows that an OLAP server session returns for a statement as a
 * java.sql.ResultSet. executeQuery runs the statement on the session, copies the column names and
 * types into row-set metadata and every returned row into a CachedRowSet, and keeps the server's
 * result open until the next statement or close. Apart from close, getFormatType and the wrapper
 * checks, each ResultSet method forwards to that CachedRowSet through rows(), which throws until a
 * statement has run. The constructor taking a server opens its own session and marks it for
 * close(); a session passed in is left open.
 */
package com.ralnoro.storage.flattened.sasmdx;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.IResultSet;
import com.ralnoro.iom.SASMDX.ISession;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Locale;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * The detail rows (drill-through) of an OLAP query as a JDBC result set: executeQuery runs a
 * DRILLTHROUGH statement on the OLAP server session and keeps the rows it returns in memory;
 * every result-set call reads them. The session's result is closed with this result set or when
 * another statement is run; a session that this result set opened is closed with it.
 */
public class FlattenResultSet implements ResultSet {

    /**
     * Statements run on this session; executeQuery locks on it, so instances sharing one session
     * run their statements one at a time.
     */
    private final ISession session;
    /**
     * Only stored and returned by getFormatType; nothing else here reads it.
     */
    private final int formatType;
    /**
     * The in-memory copy that the ResultSet calls read; null until the first executeQuery
     * succeeds, and again after a later one fails.
     */
    private CachedRowSet rows;
    /**
     * The server result behind rows; always set and cleared together with rows, and closed with
     * them by the next executeQuery or by close.
     */
    private IResultSet answer;
    /**
     * True only for the constructor that opened the session, so close never closes a session a
     * caller passed in.
     */
    private boolean sessionOpened;

    /** @param statement a statement run at once, or null */
    public FlattenResultSet(ISession session, String statement, int formatType) throws SQLException {
        // With a statement, a failure to run it propagates out of the constructor; with null,
        // executeQuery must be called before any row is read.
        this.session = session;
        this.formatType = formatType;
        if (statement != null) {
            executeQuery(statement);
        }
    }

    /** Opens a session on the MDX server, which is closed with this result set. */
    public FlattenResultSet(IMDXServer server, String statement, int formatType) throws SQLException {
        // The statement goes as null to the other constructor so it runs only after sessionOpened
        // is set; otherwise a failing statement would leave the opened session with nothing to
        // close it.
        this(open(server), null, formatType);
        sessionOpened = true;
        if (statement != null) {
            try {
                executeQuery(statement);
            }
            catch (SQLException e) {
                // After a failed first statement answer is still null, so this closes only the
                // session just opened, before the error is rethrown.
                close();
                throw e;
            }
        }
    }

    private static ISession open(IMDXServer server) throws SQLException {
        try {
            // The session's locale is the JVM default locale as a string, such as "en_US".
            return server.CreateSession(Locale.getDefault().toString());
        }
        catch (GenericError e) {
            // The server error is kept as the cause of the SQLException.
            throw new SQLException("No session could be opened on the OLAP server: " + e.getMessage(), e);
        }
    }

    public int getFormatType() {
        return formatType;
    }

    /**
     * Runs the DRILLTHROUGH statement and keeps its rows, positioned before the first; the rows
     * and result of the statement run before are closed first.
     */
    public void executeQuery(String statement) throws SQLException {
        IResultSet detail;
        try {
            // rows and answer are always set together, so answer stands for both; they are closed
            // before the new statement runs, so if it then fails this object holds no rows and
            // later reads throw from rows().
            if (answer != null) {
                rows.close();
                answer.Close();
                rows = null;
                answer = null;
            }
            // The lock is the shared session, not this object, so other instances using the same
            // session wait here too.
            synchronized (session) {
                detail = session.Execute(statement);
            }
        }
        catch (GenericError e) {
            // Nothing has been opened yet at this point, so there is nothing to close before
            // throwing.
            throw new SQLException(e.getMessage(), e);
        }
        CachedRowSet cached;
        try {
            // Server column i becomes JDBC column i + 1, since JDBC columns count from 1; each is
            // declared nullable and gets its server name as both name and label, so by-label
            // getters and findColumn match that name.
            String[] names = detail.getColumnNames();
            int[] types = detail.getColumnTypes();
            RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
            metaData.setColumnCount(names.length);
            for (int i = 0; i < names.length; i++) {
                metaData.setColumnName(i + 1, names[i]);
                metaData.setColumnLabel(i + 1, names[i]);
                // The type codes the server reports are set as the JDBC column types as they are.
                metaData.setColumnType(i + 1, types[i]);
                metaData.setNullable(i + 1, ResultSetMetaData.columnNullable);
            }
            // RowSetProvider.newFactory gives the platform's default CachedRowSet implementation.
            cached = RowSetProvider.newFactory().createCachedRowSet();
            cached.setMetaData(metaData);
            // Rows are added through the insert row; it is reused for every row below.
            cached.moveToInsertRow();
            // each row is inserted ahead of the one inserted before, so they go in last to first
            for (java.util.ListIterator it = detail.getRows().listIterator(detail.getRows().size()); it.hasPrevious();) {
                Object[] row = (Object[]) it.previous();
                for (int i = 0; i < row.length; i++) {
                    // Null cells go in through updateNull so that wasNull reports them; other
                    // cells are stored as the objects the server returned.
                    if (row[i] == null) {
                        cached.updateNull(i + 1);
                    } else {
                        cached.updateObject(i + 1, row[i]);
                    }
                }
                // Commits the filled insert row to the in-memory set; nothing goes back to the
                // server.
                cached.insertRow();
            }
            // Leaving the insert row and moving before the first row means the first next() lands
            // on the server's first row.
            cached.moveToCurrentRow();
            cached.beforeFirst();
        }
        catch (SQLException e) {
            // A failed copy closes the server result instead of leaving it open, with any closing
            // error attached as suppressed to the original exception; rows and answer stay null.
            try {
                detail.Close();
            }
            catch (GenericError closing) {
                e.addSuppressed(closing);
            }
            throw e;
        }
        // Assigned only after the copy succeeded, so a partly filled row set is never exposed.
        rows = cached;
        answer = detail;
    }

    /**
     * Example: new FlattenResultSet(session, null, type).next() throws here, since no statement
     * has run; getMetaData, isClosed and the cursor checks throw the same way.
     */
    private CachedRowSet rows() throws SQLException {
        if (rows == null) {
            throw new SQLException("No drill-through statement has been run.");
        }
        return rows;
    }

    public boolean next() throws SQLException {
        // Moves only within the in-memory copy; every row was read from the server in
        // executeQuery, so no server call happens here.
        return rows().next();
    }

    public void close() throws SQLException {
        try {
            // The rows and server result are closed only if a statement ran, then the session only
            // if this object opened it.
            if (answer != null) {
                rows.close();
                answer.Close();
            }
            if (sessionOpened) {
                session.Close();
            }
        }
        catch (GenericError e) {
            // A GenericError from either close becomes a SQLException with the error as cause.
            throw new SQLException(e.getMessage(), e);
        }
    }

    public boolean wasNull() throws SQLException {
        // Refers to the last column read; cells stored through updateNull in executeQuery read as
        // SQL NULL.
        return rows().wasNull();
    }

    public String getString(int columnIndex) throws SQLException {
        // Columns count from 1, matching the i + 1 mapping made in executeQuery.
        return rows().getString(columnIndex);
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        return rows().getBoolean(columnIndex);
    }

    public byte getByte(int columnIndex) throws SQLException {
        return rows().getByte(columnIndex);
    }

    public short getShort(int columnIndex) throws SQLException {
        return rows().getShort(columnIndex);
    }

    public int getInt(int columnIndex) throws SQLException {
        return rows().getInt(columnIndex);
    }

    public long getLong(int columnIndex) throws SQLException {
        return rows().getLong(columnIndex);
    }

    public float getFloat(int columnIndex) throws SQLException {
        return rows().getFloat(columnIndex);
    }

    public double getDouble(int columnIndex) throws SQLException {
        return rows().getDouble(columnIndex);
    }

    public java.math.BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        // The scale form is forwarded like the others; rounding is left to the cached set.
        return rows().getBigDecimal(columnIndex, scale);
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        return rows().getBytes(columnIndex);
    }

    public java.sql.Date getDate(int columnIndex) throws SQLException {
        return rows().getDate(columnIndex);
    }

    public java.sql.Time getTime(int columnIndex) throws SQLException {
        return rows().getTime(columnIndex);
    }

    public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException {
        return rows().getTimestamp(columnIndex);
    }

    public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException {
        return rows().getAsciiStream(columnIndex);
    }

    public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException {
        return rows().getUnicodeStream(columnIndex);
    }

    public java.io.InputStream getBinaryStream(int columnIndex) throws SQLException {
        return rows().getBinaryStream(columnIndex);
    }

    public String getString(String columnLabel) throws SQLException {
        // Labels are the server's column names, set as both name and label in executeQuery.
        return rows().getString(columnLabel);
    }

    public boolean getBoolean(String columnLabel) throws SQLException {
        return rows().getBoolean(columnLabel);
    }

    public byte getByte(String columnLabel) throws SQLException {
        return rows().getByte(columnLabel);
    }

    public short getShort(String columnLabel) throws SQLException {
        return rows().getShort(columnLabel);
    }

    public int getInt(String columnLabel) throws SQLException {
        return rows().getInt(columnLabel);
    }

    public long getLong(String columnLabel) throws SQLException {
        return rows().getLong(columnLabel);
    }

    public float getFloat(String columnLabel) throws SQLException {
        return rows().getFloat(columnLabel);
    }

    public double getDouble(String columnLabel) throws SQLException {
        return rows().getDouble(columnLabel);
    }

    public java.math.BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return rows().getBigDecimal(columnLabel, scale);
    }

    public byte[] getBytes(String columnLabel) throws SQLException {
        return rows().getBytes(columnLabel);
    }

    public java.sql.Date getDate(String columnLabel) throws SQLException {
        return rows().getDate(columnLabel);
    }

    public java.sql.Time getTime(String columnLabel) throws SQLException {
        return rows().getTime(columnLabel);
    }

    public java.sql.Timestamp getTimestamp(String columnLabel) throws SQLException {
        return rows().getTimestamp(columnLabel);
    }

    public java.io.InputStream getAsciiStream(String columnLabel) throws SQLException {
        return rows().getAsciiStream(columnLabel);
    }

    public java.io.InputStream getUnicodeStream(String columnLabel) throws SQLException {
        return rows().getUnicodeStream(columnLabel);
    }

    public java.io.InputStream getBinaryStream(String columnLabel) throws SQLException {
        return rows().getBinaryStream(columnLabel);
    }

    public java.sql.SQLWarning getWarnings() throws SQLException {
        // Warnings come from the cached set, not from the server session.
        return rows().getWarnings();
    }

    public void clearWarnings() throws SQLException {
        rows().clearWarnings();
    }

    public String getCursorName() throws SQLException {
        return rows().getCursorName();
    }

    public java.sql.ResultSetMetaData getMetaData() throws SQLException {
        // Gives the metadata built in executeQuery from the server's column names and types, as
        // held by the cached set.
        return rows().getMetaData();
    }

    public Object getObject(int columnIndex) throws SQLException {
        return rows().getObject(columnIndex);
    }

    public Object getObject(String columnLabel) throws SQLException {
        return rows().getObject(columnLabel);
    }

    public int findColumn(String columnLabel) throws SQLException {
        // Matched against the labels set from the server's column names; an unknown label makes
        // the cached set throw.
        return rows().findColumn(columnLabel);
    }

    public java.io.Reader getCharacterStream(int columnIndex) throws SQLException {
        return rows().getCharacterStream(columnIndex);
    }

    public java.io.Reader getCharacterStream(String columnLabel) throws SQLException {
        return rows().getCharacterStream(columnLabel);
    }

    public java.math.BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return rows().getBigDecimal(columnIndex);
    }

    public java.math.BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return rows().getBigDecimal(columnLabel);
    }

    public boolean isBeforeFirst() throws SQLException {
        // True right after executeQuery when the result has rows, since executeQuery ends with
        // beforeFirst.
        return rows().isBeforeFirst();
    }

    public boolean isAfterLast() throws SQLException {
        return rows().isAfterLast();
    }

    public boolean isFirst() throws SQLException {
        return rows().isFirst();
    }

    public boolean isLast() throws SQLException {
        return rows().isLast();
    }

    public void beforeFirst() throws SQLException {
        // The whole result is in memory, so the cursor can move back to any position without
        // running the statement again.
        rows().beforeFirst();
    }

    public void afterLast() throws SQLException {
        rows().afterLast();
    }

    public boolean first() throws SQLException {
        return rows().first();
    }

    public boolean last() throws SQLException {
        return rows().last();
    }

    public int getRow() throws SQLException {
        return rows().getRow();
    }

    public boolean absolute(int row) throws SQLException {
        // Positions count from 1 in server order; absolute(1) is the server's first row because
        // executeQuery inserted the rows last to first.
        return rows().absolute(row);
    }

    public boolean relative(int rows) throws SQLException {
        // The parameter shares the field's name, but rows() is a method call, so it still reaches
        // the cached set.
        return rows().relative(rows);
    }

    public boolean previous() throws SQLException {
        return rows().previous();
    }

    public void setFetchDirection(int direction) throws SQLException {
        rows().setFetchDirection(direction);
    }

    public int getFetchDirection() throws SQLException {
        return rows().getFetchDirection();
    }

    public void setFetchSize(int rows) throws SQLException {
        // As in relative, the parameter named rows does not hide the rows() method.
        rows().setFetchSize(rows);
    }

    public int getFetchSize() throws SQLException {
        return rows().getFetchSize();
    }

    public int getType() throws SQLException {
        // Type and concurrency are those of the cached set, not of the server result.
        return rows().getType();
    }

    public int getConcurrency() throws SQLException {
        return rows().getConcurrency();
    }

    public boolean rowUpdated() throws SQLException {
        return rows().rowUpdated();
    }

    public boolean rowInserted() throws SQLException {
        return rows().rowInserted();
    }

    public boolean rowDeleted() throws SQLException {
        return rows().rowDeleted();
    }

    public void updateNull(int columnIndex) throws SQLException {
        // Update methods change only the in-memory copy; nothing in this class sends changes to
        // the OLAP server.
        rows().updateNull(columnIndex);
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        rows().updateBoolean(columnIndex, x);
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        rows().updateByte(columnIndex, x);
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
        rows().updateShort(columnIndex, x);
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        rows().updateInt(columnIndex, x);
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        rows().updateLong(columnIndex, x);
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        rows().updateFloat(columnIndex, x);
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        rows().updateDouble(columnIndex, x);
    }

    public void updateBigDecimal(int columnIndex, java.math.BigDecimal x) throws SQLException {
        rows().updateBigDecimal(columnIndex, x);
    }

    public void updateString(int columnIndex, String x) throws SQLException {
        rows().updateString(columnIndex, x);
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        rows().updateBytes(columnIndex, x);
    }

    public void updateDate(int columnIndex, java.sql.Date x) throws SQLException {
        rows().updateDate(columnIndex, x);
    }

    public void updateTime(int columnIndex, java.sql.Time x) throws SQLException {
        rows().updateTime(columnIndex, x);
    }

    public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException {
        rows().updateTimestamp(columnIndex, x);
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
        rows().updateAsciiStream(columnIndex, x, length);
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
        rows().updateBinaryStream(columnIndex, x, length);
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws SQLException {
        rows().updateCharacterStream(columnIndex, x, length);
    }

    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        rows().updateObject(columnIndex, x, scaleOrLength);
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        rows().updateObject(columnIndex, x);
    }

    public void updateNull(String columnLabel) throws SQLException {
        rows().updateNull(columnLabel);
    }

    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        rows().updateBoolean(columnLabel, x);
    }

    public void updateByte(String columnLabel, byte x) throws SQLException {
        rows().updateByte(columnLabel, x);
    }

    public void updateShort(String columnLabel, short x) throws SQLException {
        rows().updateShort(columnLabel, x);
    }

    public void updateInt(String columnLabel, int x) throws SQLException {
        rows().updateInt(columnLabel, x);
    }

    public void updateLong(String columnLabel, long x) throws SQLException {
        rows().updateLong(columnLabel, x);
    }

    public void updateFloat(String columnLabel, float x) throws SQLException {
        rows().updateFloat(columnLabel, x);
    }

    public void updateDouble(String columnLabel, double x) throws SQLException {
        rows().updateDouble(columnLabel, x);
    }

    public void updateBigDecimal(String columnLabel, java.math.BigDecimal x) throws SQLException {
        rows().updateBigDecimal(columnLabel, x);
    }

    public void updateString(String columnLabel, String x) throws SQLException {
        rows().updateString(columnLabel, x);
    }

    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        rows().updateBytes(columnLabel, x);
    }

    public void updateDate(String columnLabel, java.sql.Date x) throws SQLException {
        rows().updateDate(columnLabel, x);
    }

    public void updateTime(String columnLabel, java.sql.Time x) throws SQLException {
        rows().updateTime(columnLabel, x);
    }

    public void updateTimestamp(String columnLabel, java.sql.Timestamp x) throws SQLException {
        rows().updateTimestamp(columnLabel, x);
    }

    public void updateAsciiStream(String columnLabel, java.io.InputStream x, int length) throws SQLException {
        rows().updateAsciiStream(columnLabel, x, length);
    }

    public void updateBinaryStream(String columnLabel, java.io.InputStream x, int length) throws SQLException {
        rows().updateBinaryStream(columnLabel, x, length);
    }

    public void updateCharacterStream(String columnLabel, java.io.Reader reader, int length) throws SQLException {
        rows().updateCharacterStream(columnLabel, reader, length);
    }

    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        rows().updateObject(columnLabel, x, scaleOrLength);
    }

    public void updateObject(String columnLabel, Object x) throws SQLException {
        rows().updateObject(columnLabel, x);
    }

    public void insertRow() throws SQLException {
        // Adds a row to the cached set only; the server result is left as it was.
        rows().insertRow();
    }

    public void updateRow() throws SQLException {
        rows().updateRow();
    }

    public void deleteRow() throws SQLException {
        // Removes the row from the in-memory copy only.
        rows().deleteRow();
    }

    public void refreshRow() throws SQLException {
        // Refreshes from the cached set; the server result is not read again.
        rows().refreshRow();
    }

    public void cancelRowUpdates() throws SQLException {
        rows().cancelRowUpdates();
    }

    public void moveToInsertRow() throws SQLException {
        // The same insert-row mechanism executeQuery used to fill the copy.
        rows().moveToInsertRow();
    }

    public void moveToCurrentRow() throws SQLException {
        rows().moveToCurrentRow();
    }

    public java.sql.Statement getStatement() throws SQLException {
        // Answers from the cached set; this class runs its statements through the session, not
        // through a java.sql.Statement.
        return rows().getStatement();
    }

    public Object getObject(int columnIndex, java.util.Map<String, Class<?>> map) throws SQLException {
        // The type map is passed on unchanged to the cached set.
        return rows().getObject(columnIndex, map);
    }

    public java.sql.Ref getRef(int columnIndex) throws SQLException {
        return rows().getRef(columnIndex);
    }

    public java.sql.Blob getBlob(int columnIndex) throws SQLException {
        return rows().getBlob(columnIndex);
    }

    public java.sql.Clob getClob(int columnIndex) throws SQLException {
        return rows().getClob(columnIndex);
    }

    public java.sql.Array getArray(int columnIndex) throws SQLException {
        return rows().getArray(columnIndex);
    }

    public Object getObject(String columnLabel, java.util.Map<String, Class<?>> map) throws SQLException {
        return rows().getObject(columnLabel, map);
    }

    public java.sql.Ref getRef(String columnLabel) throws SQLException {
        return rows().getRef(columnLabel);
    }

    public java.sql.Blob getBlob(String columnLabel) throws SQLException {
        return rows().getBlob(columnLabel);
    }

    public java.sql.Clob getClob(String columnLabel) throws SQLException {
        return rows().getClob(columnLabel);
    }

    public java.sql.Array getArray(String columnLabel) throws SQLException {
        return rows().getArray(columnLabel);
    }

    public java.sql.Date getDate(int columnIndex, java.util.Calendar cal) throws SQLException {
        return rows().getDate(columnIndex, cal);
    }

    public java.sql.Date getDate(String columnLabel, java.util.Calendar cal) throws SQLException {
        return rows().getDate(columnLabel, cal);
    }

    public java.sql.Time getTime(int columnIndex, java.util.Calendar cal) throws SQLException {
        return rows().getTime(columnIndex, cal);
    }

    public java.sql.Time getTime(String columnLabel, java.util.Calendar cal) throws SQLException {
        return rows().getTime(columnLabel, cal);
    }

    public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws SQLException {
        return rows().getTimestamp(columnIndex, cal);
    }

    public java.sql.Timestamp getTimestamp(String columnLabel, java.util.Calendar cal) throws SQLException {
        return rows().getTimestamp(columnLabel, cal);
    }

    public java.net.URL getURL(int columnIndex) throws SQLException {
        return rows().getURL(columnIndex);
    }

    public java.net.URL getURL(String columnLabel) throws SQLException {
        return rows().getURL(columnLabel);
    }

    public void updateRef(int columnIndex, java.sql.Ref x) throws SQLException {
        rows().updateRef(columnIndex, x);
    }

    public void updateRef(String columnLabel, java.sql.Ref x) throws SQLException {
        rows().updateRef(columnLabel, x);
    }

    public void updateBlob(int columnIndex, java.sql.Blob x) throws SQLException {
        rows().updateBlob(columnIndex, x);
    }

    public void updateBlob(String columnLabel, java.sql.Blob x) throws SQLException {
        rows().updateBlob(columnLabel, x);
    }

    public void updateClob(int columnIndex, java.sql.Clob x) throws SQLException {
        rows().updateClob(columnIndex, x);
    }

    public void updateClob(String columnLabel, java.sql.Clob x) throws SQLException {
        rows().updateClob(columnLabel, x);
    }

    public void updateArray(int columnIndex, java.sql.Array x) throws SQLException {
        rows().updateArray(columnIndex, x);
    }

    public void updateArray(String columnLabel, java.sql.Array x) throws SQLException {
        rows().updateArray(columnLabel, x);
    }

    public java.sql.RowId getRowId(int columnIndex) throws SQLException {
        return rows().getRowId(columnIndex);
    }

    public java.sql.RowId getRowId(String columnLabel) throws SQLException {
        return rows().getRowId(columnLabel);
    }

    public void updateRowId(int columnIndex, java.sql.RowId x) throws SQLException {
        rows().updateRowId(columnIndex, x);
    }

    public void updateRowId(String columnLabel, java.sql.RowId x) throws SQLException {
        rows().updateRowId(columnLabel, x);
    }

    public int getHoldability() throws SQLException {
        return rows().getHoldability();
    }

    public boolean isClosed() throws SQLException {
        // Before any statement has run this throws through rows() instead of returning a value.
        return rows().isClosed();
    }

    public void updateNString(int columnIndex, String nString) throws SQLException {
        rows().updateNString(columnIndex, nString);
    }

    public void updateNString(String columnLabel, String nString) throws SQLException {
        rows().updateNString(columnLabel, nString);
    }

    public void updateNClob(int columnIndex, java.sql.NClob nClob) throws SQLException {
        rows().updateNClob(columnIndex, nClob);
    }

    public void updateNClob(String columnLabel, java.sql.NClob nClob) throws SQLException {
        rows().updateNClob(columnLabel, nClob);
    }

    public java.sql.NClob getNClob(int columnIndex) throws SQLException {
        return rows().getNClob(columnIndex);
    }

    public java.sql.NClob getNClob(String columnLabel) throws SQLException {
        return rows().getNClob(columnLabel);
    }

    public java.sql.SQLXML getSQLXML(int columnIndex) throws SQLException {
        return rows().getSQLXML(columnIndex);
    }

    public java.sql.SQLXML getSQLXML(String columnLabel) throws SQLException {
        return rows().getSQLXML(columnLabel);
    }

    public void updateSQLXML(int columnIndex, java.sql.SQLXML xmlObject) throws SQLException {
        rows().updateSQLXML(columnIndex, xmlObject);
    }

    public void updateSQLXML(String columnLabel, java.sql.SQLXML xmlObject) throws SQLException {
        rows().updateSQLXML(columnLabel, xmlObject);
    }

    public String getNString(int columnIndex) throws SQLException {
        return rows().getNString(columnIndex);
    }

    public String getNString(String columnLabel) throws SQLException {
        return rows().getNString(columnLabel);
    }

    public java.io.Reader getNCharacterStream(int columnIndex) throws SQLException {
        return rows().getNCharacterStream(columnIndex);
    }

    public java.io.Reader getNCharacterStream(String columnLabel) throws SQLException {
        return rows().getNCharacterStream(columnLabel);
    }

    public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException {
        rows().updateNCharacterStream(columnIndex, x, length);
    }

    public void updateNCharacterStream(String columnLabel, java.io.Reader reader, long length) throws SQLException {
        rows().updateNCharacterStream(columnLabel, reader, length);
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws SQLException {
        rows().updateAsciiStream(columnIndex, x, length);
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws SQLException {
        rows().updateBinaryStream(columnIndex, x, length);
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException {
        rows().updateCharacterStream(columnIndex, x, length);
    }

    public void updateAsciiStream(String columnLabel, java.io.InputStream x, long length) throws SQLException {
        rows().updateAsciiStream(columnLabel, x, length);
    }

    public void updateBinaryStream(String columnLabel, java.io.InputStream x, long length) throws SQLException {
        rows().updateBinaryStream(columnLabel, x, length);
    }

    public void updateCharacterStream(String columnLabel, java.io.Reader reader, long length) throws SQLException {
        rows().updateCharacterStream(columnLabel, reader, length);
    }

    public void updateBlob(int columnIndex, java.io.InputStream inputStream, long length) throws SQLException {
        // Stream updates go to the in-memory copy like every other update.
        rows().updateBlob(columnIndex, inputStream, length);
    }

    public void updateBlob(String columnLabel, java.io.InputStream inputStream, long length) throws SQLException {
        rows().updateBlob(columnLabel, inputStream, length);
    }

    public void updateClob(int columnIndex, java.io.Reader reader, long length) throws SQLException {
        rows().updateClob(columnIndex, reader, length);
    }

    public void updateClob(String columnLabel, java.io.Reader reader, long length) throws SQLException {
        rows().updateClob(columnLabel, reader, length);
    }

    public void updateNClob(int columnIndex, java.io.Reader reader, long length) throws SQLException {
        rows().updateNClob(columnIndex, reader, length);
    }

    public void updateNClob(String columnLabel, java.io.Reader reader, long length) throws SQLException {
        rows().updateNClob(columnLabel, reader, length);
    }

    public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws SQLException {
        rows().updateNCharacterStream(columnIndex, x);
    }

    public void updateNCharacterStream(String columnLabel, java.io.Reader reader) throws SQLException {
        rows().updateNCharacterStream(columnLabel, reader);
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream x) throws SQLException {
        rows().updateAsciiStream(columnIndex, x);
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream x) throws SQLException {
        rows().updateBinaryStream(columnIndex, x);
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader x) throws SQLException {
        rows().updateCharacterStream(columnIndex, x);
    }

    public void updateAsciiStream(String columnLabel, java.io.InputStream x) throws SQLException {
        rows().updateAsciiStream(columnLabel, x);
    }

    public void updateBinaryStream(String columnLabel, java.io.InputStream x) throws SQLException {
        rows().updateBinaryStream(columnLabel, x);
    }

    public void updateCharacterStream(String columnLabel, java.io.Reader reader) throws SQLException {
        rows().updateCharacterStream(columnLabel, reader);
    }

    public void updateBlob(int columnIndex, java.io.InputStream inputStream) throws SQLException {
        rows().updateBlob(columnIndex, inputStream);
    }

    public void updateBlob(String columnLabel, java.io.InputStream inputStream) throws SQLException {
        rows().updateBlob(columnLabel, inputStream);
    }

    public void updateClob(int columnIndex, java.io.Reader reader) throws SQLException {
        rows().updateClob(columnIndex, reader);
    }

    public void updateClob(String columnLabel, java.io.Reader reader) throws SQLException {
        rows().updateClob(columnLabel, reader);
    }

    public void updateNClob(int columnIndex, java.io.Reader reader) throws SQLException {
        rows().updateNClob(columnIndex, reader);
    }

    public void updateNClob(String columnLabel, java.io.Reader reader) throws SQLException {
        rows().updateNClob(columnLabel, reader);
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // The conversion to the requested class is done by the cached set.
        return rows().getObject(columnIndex, type);
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return rows().getObject(columnLabel, type);
    }
    public <T> T unwrap(Class<T> type) throws SQLException {
        // Returns this object for types it is an instance of, such as ResultSet or
        // FlattenResultSet; other types are asked of the cached set.
        if (type.isInstance(this)) {
            return type.cast(this);
        }
        return rows().unwrap(type);
    }

    public boolean isWrapperFor(Class<?> type) throws SQLException {
        // This object is checked first, so isWrapperFor(ResultSet.class) is true even before a
        // statement runs; any other type needs rows and throws until one has run.
        return type.isInstance(this) || rows().isWrapperFor(type);
    }
}
