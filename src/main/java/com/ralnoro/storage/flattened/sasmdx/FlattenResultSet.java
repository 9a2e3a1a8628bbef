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
 * every result-set call reads them. The session's result is closed with this result set.
 */
public class FlattenResultSet implements ResultSet {

    private final ISession session;
    private final int formatType;
    private CachedRowSet rows;
    private IResultSet answer;

    /** @param statement a statement run at once, or null */
    public FlattenResultSet(ISession session, String statement, int formatType) throws SQLException {
        this.session = session;
        this.formatType = formatType;
        if (statement != null) {
            executeQuery(statement);
        }
    }

    /** Opens a session on the MDX server. */
    public FlattenResultSet(IMDXServer server, String statement, int formatType) throws SQLException {
        this(open(server), statement, formatType);
    }

    private static ISession open(IMDXServer server) throws SQLException {
        try {
            return server.CreateSession(Locale.getDefault().toString());
        }
        catch (GenericError e) {
            throw new SQLException("No session could be opened on the OLAP server: " + e.getMessage(), e);
        }
    }

    public int getFormatType() {
        return formatType;
    }

    /** Runs the DRILLTHROUGH statement and keeps its rows, positioned before the first. */
    public void executeQuery(String statement) throws SQLException {
        IResultSet detail;
        try {
            synchronized (session) {
                detail = session.Execute(statement);
            }
        }
        catch (GenericError e) {
            throw new SQLException(e.getMessage(), e);
        }
        String[] names = detail.getColumnNames();
        int[] types = detail.getColumnTypes();
        RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
        metaData.setColumnCount(names.length);
        for (int i = 0; i < names.length; i++) {
            metaData.setColumnName(i + 1, names[i]);
            metaData.setColumnLabel(i + 1, names[i]);
            metaData.setColumnType(i + 1, types[i]);
            metaData.setNullable(i + 1, ResultSetMetaData.columnNullable);
        }
        CachedRowSet cached = RowSetProvider.newFactory().createCachedRowSet();
        cached.setMetaData(metaData);
        cached.moveToInsertRow();
        // each row is inserted ahead of the one inserted before, so they go in last to first
        for (java.util.ListIterator it = detail.getRows().listIterator(detail.getRows().size()); it.hasPrevious();) {
            Object[] row = (Object[]) it.previous();
            for (int i = 0; i < row.length; i++) {
                if (row[i] == null) {
                    cached.updateNull(i + 1);
                } else {
                    cached.updateObject(i + 1, row[i]);
                }
            }
            cached.insertRow();
        }
        cached.moveToCurrentRow();
        cached.beforeFirst();
        rows = cached;
        answer = detail;
    }

    private CachedRowSet rows() throws SQLException {
        if (rows == null) {
            throw new SQLException("No drill-through statement has been run.");
        }
        return rows;
    }

    public boolean next() throws SQLException {
        return rows().next();
    }

    public void close() throws SQLException {
        rows().close();
        try {
            answer.Close();
        }
        catch (GenericError e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public boolean wasNull() throws SQLException {
        return rows().wasNull();
    }

    public String getString(int a0) throws SQLException {
        return rows().getString(a0);
    }

    public boolean getBoolean(int a0) throws SQLException {
        return rows().getBoolean(a0);
    }

    public byte getByte(int a0) throws SQLException {
        return rows().getByte(a0);
    }

    public short getShort(int a0) throws SQLException {
        return rows().getShort(a0);
    }

    public int getInt(int a0) throws SQLException {
        return rows().getInt(a0);
    }

    public long getLong(int a0) throws SQLException {
        return rows().getLong(a0);
    }

    public float getFloat(int a0) throws SQLException {
        return rows().getFloat(a0);
    }

    public double getDouble(int a0) throws SQLException {
        return rows().getDouble(a0);
    }

    public java.math.BigDecimal getBigDecimal(int a0, int a1) throws SQLException {
        return rows().getBigDecimal(a0, a1);
    }

    public byte[] getBytes(int a0) throws SQLException {
        return rows().getBytes(a0);
    }

    public java.sql.Date getDate(int a0) throws SQLException {
        return rows().getDate(a0);
    }

    public java.sql.Time getTime(int a0) throws SQLException {
        return rows().getTime(a0);
    }

    public java.sql.Timestamp getTimestamp(int a0) throws SQLException {
        return rows().getTimestamp(a0);
    }

    public java.io.InputStream getAsciiStream(int a0) throws SQLException {
        return rows().getAsciiStream(a0);
    }

    public java.io.InputStream getUnicodeStream(int a0) throws SQLException {
        return rows().getUnicodeStream(a0);
    }

    public java.io.InputStream getBinaryStream(int a0) throws SQLException {
        return rows().getBinaryStream(a0);
    }

    public String getString(String a0) throws SQLException {
        return rows().getString(a0);
    }

    public boolean getBoolean(String a0) throws SQLException {
        return rows().getBoolean(a0);
    }

    public byte getByte(String a0) throws SQLException {
        return rows().getByte(a0);
    }

    public short getShort(String a0) throws SQLException {
        return rows().getShort(a0);
    }

    public int getInt(String a0) throws SQLException {
        return rows().getInt(a0);
    }

    public long getLong(String a0) throws SQLException {
        return rows().getLong(a0);
    }

    public float getFloat(String a0) throws SQLException {
        return rows().getFloat(a0);
    }

    public double getDouble(String a0) throws SQLException {
        return rows().getDouble(a0);
    }

    public java.math.BigDecimal getBigDecimal(String a0, int a1) throws SQLException {
        return rows().getBigDecimal(a0, a1);
    }

    public byte[] getBytes(String a0) throws SQLException {
        return rows().getBytes(a0);
    }

    public java.sql.Date getDate(String a0) throws SQLException {
        return rows().getDate(a0);
    }

    public java.sql.Time getTime(String a0) throws SQLException {
        return rows().getTime(a0);
    }

    public java.sql.Timestamp getTimestamp(String a0) throws SQLException {
        return rows().getTimestamp(a0);
    }

    public java.io.InputStream getAsciiStream(String a0) throws SQLException {
        return rows().getAsciiStream(a0);
    }

    public java.io.InputStream getUnicodeStream(String a0) throws SQLException {
        return rows().getUnicodeStream(a0);
    }

    public java.io.InputStream getBinaryStream(String a0) throws SQLException {
        return rows().getBinaryStream(a0);
    }

    public java.sql.SQLWarning getWarnings() throws SQLException {
        return rows().getWarnings();
    }

    public void clearWarnings() throws SQLException {
        rows().clearWarnings();
    }

    public String getCursorName() throws SQLException {
        return rows().getCursorName();
    }

    public java.sql.ResultSetMetaData getMetaData() throws SQLException {
        return rows().getMetaData();
    }

    public Object getObject(int a0) throws SQLException {
        return rows().getObject(a0);
    }

    public Object getObject(String a0) throws SQLException {
        return rows().getObject(a0);
    }

    public int findColumn(String a0) throws SQLException {
        return rows().findColumn(a0);
    }

    public java.io.Reader getCharacterStream(int a0) throws SQLException {
        return rows().getCharacterStream(a0);
    }

    public java.io.Reader getCharacterStream(String a0) throws SQLException {
        return rows().getCharacterStream(a0);
    }

    public java.math.BigDecimal getBigDecimal(int a0) throws SQLException {
        return rows().getBigDecimal(a0);
    }

    public java.math.BigDecimal getBigDecimal(String a0) throws SQLException {
        return rows().getBigDecimal(a0);
    }

    public boolean isBeforeFirst() throws SQLException {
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

    public boolean absolute(int a0) throws SQLException {
        return rows().absolute(a0);
    }

    public boolean relative(int a0) throws SQLException {
        return rows().relative(a0);
    }

    public boolean previous() throws SQLException {
        return rows().previous();
    }

    public void setFetchDirection(int a0) throws SQLException {
        rows().setFetchDirection(a0);
    }

    public int getFetchDirection() throws SQLException {
        return rows().getFetchDirection();
    }

    public void setFetchSize(int a0) throws SQLException {
        rows().setFetchSize(a0);
    }

    public int getFetchSize() throws SQLException {
        return rows().getFetchSize();
    }

    public int getType() throws SQLException {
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

    public void updateNull(int a0) throws SQLException {
        rows().updateNull(a0);
    }

    public void updateBoolean(int a0, boolean a1) throws SQLException {
        rows().updateBoolean(a0, a1);
    }

    public void updateByte(int a0, byte a1) throws SQLException {
        rows().updateByte(a0, a1);
    }

    public void updateShort(int a0, short a1) throws SQLException {
        rows().updateShort(a0, a1);
    }

    public void updateInt(int a0, int a1) throws SQLException {
        rows().updateInt(a0, a1);
    }

    public void updateLong(int a0, long a1) throws SQLException {
        rows().updateLong(a0, a1);
    }

    public void updateFloat(int a0, float a1) throws SQLException {
        rows().updateFloat(a0, a1);
    }

    public void updateDouble(int a0, double a1) throws SQLException {
        rows().updateDouble(a0, a1);
    }

    public void updateBigDecimal(int a0, java.math.BigDecimal a1) throws SQLException {
        rows().updateBigDecimal(a0, a1);
    }

    public void updateString(int a0, String a1) throws SQLException {
        rows().updateString(a0, a1);
    }

    public void updateBytes(int a0, byte[] a1) throws SQLException {
        rows().updateBytes(a0, a1);
    }

    public void updateDate(int a0, java.sql.Date a1) throws SQLException {
        rows().updateDate(a0, a1);
    }

    public void updateTime(int a0, java.sql.Time a1) throws SQLException {
        rows().updateTime(a0, a1);
    }

    public void updateTimestamp(int a0, java.sql.Timestamp a1) throws SQLException {
        rows().updateTimestamp(a0, a1);
    }

    public void updateAsciiStream(int a0, java.io.InputStream a1, int a2) throws SQLException {
        rows().updateAsciiStream(a0, a1, a2);
    }

    public void updateBinaryStream(int a0, java.io.InputStream a1, int a2) throws SQLException {
        rows().updateBinaryStream(a0, a1, a2);
    }

    public void updateCharacterStream(int a0, java.io.Reader a1, int a2) throws SQLException {
        rows().updateCharacterStream(a0, a1, a2);
    }

    public void updateObject(int a0, Object a1, int a2) throws SQLException {
        rows().updateObject(a0, a1, a2);
    }

    public void updateObject(int a0, Object a1) throws SQLException {
        rows().updateObject(a0, a1);
    }

    public void updateNull(String a0) throws SQLException {
        rows().updateNull(a0);
    }

    public void updateBoolean(String a0, boolean a1) throws SQLException {
        rows().updateBoolean(a0, a1);
    }

    public void updateByte(String a0, byte a1) throws SQLException {
        rows().updateByte(a0, a1);
    }

    public void updateShort(String a0, short a1) throws SQLException {
        rows().updateShort(a0, a1);
    }

    public void updateInt(String a0, int a1) throws SQLException {
        rows().updateInt(a0, a1);
    }

    public void updateLong(String a0, long a1) throws SQLException {
        rows().updateLong(a0, a1);
    }

    public void updateFloat(String a0, float a1) throws SQLException {
        rows().updateFloat(a0, a1);
    }

    public void updateDouble(String a0, double a1) throws SQLException {
        rows().updateDouble(a0, a1);
    }

    public void updateBigDecimal(String a0, java.math.BigDecimal a1) throws SQLException {
        rows().updateBigDecimal(a0, a1);
    }

    public void updateString(String a0, String a1) throws SQLException {
        rows().updateString(a0, a1);
    }

    public void updateBytes(String a0, byte[] a1) throws SQLException {
        rows().updateBytes(a0, a1);
    }

    public void updateDate(String a0, java.sql.Date a1) throws SQLException {
        rows().updateDate(a0, a1);
    }

    public void updateTime(String a0, java.sql.Time a1) throws SQLException {
        rows().updateTime(a0, a1);
    }

    public void updateTimestamp(String a0, java.sql.Timestamp a1) throws SQLException {
        rows().updateTimestamp(a0, a1);
    }

    public void updateAsciiStream(String a0, java.io.InputStream a1, int a2) throws SQLException {
        rows().updateAsciiStream(a0, a1, a2);
    }

    public void updateBinaryStream(String a0, java.io.InputStream a1, int a2) throws SQLException {
        rows().updateBinaryStream(a0, a1, a2);
    }

    public void updateCharacterStream(String a0, java.io.Reader a1, int a2) throws SQLException {
        rows().updateCharacterStream(a0, a1, a2);
    }

    public void updateObject(String a0, Object a1, int a2) throws SQLException {
        rows().updateObject(a0, a1, a2);
    }

    public void updateObject(String a0, Object a1) throws SQLException {
        rows().updateObject(a0, a1);
    }

    public void insertRow() throws SQLException {
        rows().insertRow();
    }

    public void updateRow() throws SQLException {
        rows().updateRow();
    }

    public void deleteRow() throws SQLException {
        rows().deleteRow();
    }

    public void refreshRow() throws SQLException {
        rows().refreshRow();
    }

    public void cancelRowUpdates() throws SQLException {
        rows().cancelRowUpdates();
    }

    public void moveToInsertRow() throws SQLException {
        rows().moveToInsertRow();
    }

    public void moveToCurrentRow() throws SQLException {
        rows().moveToCurrentRow();
    }

    public java.sql.Statement getStatement() throws SQLException {
        return rows().getStatement();
    }

    public Object getObject(int a0, java.util.Map<String, Class<?>> a1) throws SQLException {
        return rows().getObject(a0, a1);
    }

    public java.sql.Ref getRef(int a0) throws SQLException {
        return rows().getRef(a0);
    }

    public java.sql.Blob getBlob(int a0) throws SQLException {
        return rows().getBlob(a0);
    }

    public java.sql.Clob getClob(int a0) throws SQLException {
        return rows().getClob(a0);
    }

    public java.sql.Array getArray(int a0) throws SQLException {
        return rows().getArray(a0);
    }

    public Object getObject(String a0, java.util.Map<String, Class<?>> a1) throws SQLException {
        return rows().getObject(a0, a1);
    }

    public java.sql.Ref getRef(String a0) throws SQLException {
        return rows().getRef(a0);
    }

    public java.sql.Blob getBlob(String a0) throws SQLException {
        return rows().getBlob(a0);
    }

    public java.sql.Clob getClob(String a0) throws SQLException {
        return rows().getClob(a0);
    }

    public java.sql.Array getArray(String a0) throws SQLException {
        return rows().getArray(a0);
    }

    public java.sql.Date getDate(int a0, java.util.Calendar a1) throws SQLException {
        return rows().getDate(a0, a1);
    }

    public java.sql.Date getDate(String a0, java.util.Calendar a1) throws SQLException {
        return rows().getDate(a0, a1);
    }

    public java.sql.Time getTime(int a0, java.util.Calendar a1) throws SQLException {
        return rows().getTime(a0, a1);
    }

    public java.sql.Time getTime(String a0, java.util.Calendar a1) throws SQLException {
        return rows().getTime(a0, a1);
    }

    public java.sql.Timestamp getTimestamp(int a0, java.util.Calendar a1) throws SQLException {
        return rows().getTimestamp(a0, a1);
    }

    public java.sql.Timestamp getTimestamp(String a0, java.util.Calendar a1) throws SQLException {
        return rows().getTimestamp(a0, a1);
    }

    public java.net.URL getURL(int a0) throws SQLException {
        return rows().getURL(a0);
    }

    public java.net.URL getURL(String a0) throws SQLException {
        return rows().getURL(a0);
    }

    public void updateRef(int a0, java.sql.Ref a1) throws SQLException {
        rows().updateRef(a0, a1);
    }

    public void updateRef(String a0, java.sql.Ref a1) throws SQLException {
        rows().updateRef(a0, a1);
    }

    public void updateBlob(int a0, java.sql.Blob a1) throws SQLException {
        rows().updateBlob(a0, a1);
    }

    public void updateBlob(String a0, java.sql.Blob a1) throws SQLException {
        rows().updateBlob(a0, a1);
    }

    public void updateClob(int a0, java.sql.Clob a1) throws SQLException {
        rows().updateClob(a0, a1);
    }

    public void updateClob(String a0, java.sql.Clob a1) throws SQLException {
        rows().updateClob(a0, a1);
    }

    public void updateArray(int a0, java.sql.Array a1) throws SQLException {
        rows().updateArray(a0, a1);
    }

    public void updateArray(String a0, java.sql.Array a1) throws SQLException {
        rows().updateArray(a0, a1);
    }

    public java.sql.RowId getRowId(int a0) throws SQLException {
        return rows().getRowId(a0);
    }

    public java.sql.RowId getRowId(String a0) throws SQLException {
        return rows().getRowId(a0);
    }

    public void updateRowId(int a0, java.sql.RowId a1) throws SQLException {
        rows().updateRowId(a0, a1);
    }

    public void updateRowId(String a0, java.sql.RowId a1) throws SQLException {
        rows().updateRowId(a0, a1);
    }

    public int getHoldability() throws SQLException {
        return rows().getHoldability();
    }

    public boolean isClosed() throws SQLException {
        return rows().isClosed();
    }

    public void updateNString(int a0, String a1) throws SQLException {
        rows().updateNString(a0, a1);
    }

    public void updateNString(String a0, String a1) throws SQLException {
        rows().updateNString(a0, a1);
    }

    public void updateNClob(int a0, java.sql.NClob a1) throws SQLException {
        rows().updateNClob(a0, a1);
    }

    public void updateNClob(String a0, java.sql.NClob a1) throws SQLException {
        rows().updateNClob(a0, a1);
    }

    public java.sql.NClob getNClob(int a0) throws SQLException {
        return rows().getNClob(a0);
    }

    public java.sql.NClob getNClob(String a0) throws SQLException {
        return rows().getNClob(a0);
    }

    public java.sql.SQLXML getSQLXML(int a0) throws SQLException {
        return rows().getSQLXML(a0);
    }

    public java.sql.SQLXML getSQLXML(String a0) throws SQLException {
        return rows().getSQLXML(a0);
    }

    public void updateSQLXML(int a0, java.sql.SQLXML a1) throws SQLException {
        rows().updateSQLXML(a0, a1);
    }

    public void updateSQLXML(String a0, java.sql.SQLXML a1) throws SQLException {
        rows().updateSQLXML(a0, a1);
    }

    public String getNString(int a0) throws SQLException {
        return rows().getNString(a0);
    }

    public String getNString(String a0) throws SQLException {
        return rows().getNString(a0);
    }

    public java.io.Reader getNCharacterStream(int a0) throws SQLException {
        return rows().getNCharacterStream(a0);
    }

    public java.io.Reader getNCharacterStream(String a0) throws SQLException {
        return rows().getNCharacterStream(a0);
    }

    public void updateNCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException {
        rows().updateNCharacterStream(a0, a1, a2);
    }

    public void updateNCharacterStream(String a0, java.io.Reader a1, long a2) throws SQLException {
        rows().updateNCharacterStream(a0, a1, a2);
    }

    public void updateAsciiStream(int a0, java.io.InputStream a1, long a2) throws SQLException {
        rows().updateAsciiStream(a0, a1, a2);
    }

    public void updateBinaryStream(int a0, java.io.InputStream a1, long a2) throws SQLException {
        rows().updateBinaryStream(a0, a1, a2);
    }

    public void updateCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException {
        rows().updateCharacterStream(a0, a1, a2);
    }

    public void updateAsciiStream(String a0, java.io.InputStream a1, long a2) throws SQLException {
        rows().updateAsciiStream(a0, a1, a2);
    }

    public void updateBinaryStream(String a0, java.io.InputStream a1, long a2) throws SQLException {
        rows().updateBinaryStream(a0, a1, a2);
    }

    public void updateCharacterStream(String a0, java.io.Reader a1, long a2) throws SQLException {
        rows().updateCharacterStream(a0, a1, a2);
    }

    public void updateBlob(int a0, java.io.InputStream a1, long a2) throws SQLException {
        rows().updateBlob(a0, a1, a2);
    }

    public void updateBlob(String a0, java.io.InputStream a1, long a2) throws SQLException {
        rows().updateBlob(a0, a1, a2);
    }

    public void updateClob(int a0, java.io.Reader a1, long a2) throws SQLException {
        rows().updateClob(a0, a1, a2);
    }

    public void updateClob(String a0, java.io.Reader a1, long a2) throws SQLException {
        rows().updateClob(a0, a1, a2);
    }

    public void updateNClob(int a0, java.io.Reader a1, long a2) throws SQLException {
        rows().updateNClob(a0, a1, a2);
    }

    public void updateNClob(String a0, java.io.Reader a1, long a2) throws SQLException {
        rows().updateNClob(a0, a1, a2);
    }

    public void updateNCharacterStream(int a0, java.io.Reader a1) throws SQLException {
        rows().updateNCharacterStream(a0, a1);
    }

    public void updateNCharacterStream(String a0, java.io.Reader a1) throws SQLException {
        rows().updateNCharacterStream(a0, a1);
    }

    public void updateAsciiStream(int a0, java.io.InputStream a1) throws SQLException {
        rows().updateAsciiStream(a0, a1);
    }

    public void updateBinaryStream(int a0, java.io.InputStream a1) throws SQLException {
        rows().updateBinaryStream(a0, a1);
    }

    public void updateCharacterStream(int a0, java.io.Reader a1) throws SQLException {
        rows().updateCharacterStream(a0, a1);
    }

    public void updateAsciiStream(String a0, java.io.InputStream a1) throws SQLException {
        rows().updateAsciiStream(a0, a1);
    }

    public void updateBinaryStream(String a0, java.io.InputStream a1) throws SQLException {
        rows().updateBinaryStream(a0, a1);
    }

    public void updateCharacterStream(String a0, java.io.Reader a1) throws SQLException {
        rows().updateCharacterStream(a0, a1);
    }

    public void updateBlob(int a0, java.io.InputStream a1) throws SQLException {
        rows().updateBlob(a0, a1);
    }

    public void updateBlob(String a0, java.io.InputStream a1) throws SQLException {
        rows().updateBlob(a0, a1);
    }

    public void updateClob(int a0, java.io.Reader a1) throws SQLException {
        rows().updateClob(a0, a1);
    }

    public void updateClob(String a0, java.io.Reader a1) throws SQLException {
        rows().updateClob(a0, a1);
    }

    public void updateNClob(int a0, java.io.Reader a1) throws SQLException {
        rows().updateNClob(a0, a1);
    }

    public void updateNClob(String a0, java.io.Reader a1) throws SQLException {
        rows().updateNClob(a0, a1);
    }

    public <T> T getObject(int a0, Class<T> a1) throws SQLException {
        return rows().getObject(a0, a1);
    }

    public <T> T getObject(String a0, Class<T> a1) throws SQLException {
        return rows().getObject(a0, a1);
    }
    public <T> T unwrap(Class<T> type) throws SQLException {
        if (type.isInstance(this)) {
            return type.cast(this);
        }
        return rows().unwrap(type);
    }

    public boolean isWrapperFor(Class<?> type) throws SQLException {
        return type.isInstance(this) || rows().isWrapperFor(type);
    }
}
