package com.ralnoro.iquery.strategies.sas.report.xml;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * A JDBC result set over the rows of a tabular result kept in the report XML.
 * The rows are loaded into a cached row set, which every method reads.
 */
public class XMLResultSet implements java.sql.ResultSet {

    private final CachedRowSet _rows;

    public XMLResultSet(EmbeddedData embeddedData) throws SQLException {
        _rows = RowSetProvider.newFactory().createCachedRowSet();
        int count = embeddedData.getColumnCount();
        RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
        metaData.setColumnCount(count);
        for (int i = 0; i < count; i++) {
            metaData.setColumnName(i + 1, embeddedData.getColumnName(i));
            metaData.setColumnLabel(i + 1, embeddedData.getColumnLabel(i));
            int type = embeddedData.getColumnType(i);
            metaData.setColumnType(i + 1, type == Types.VARCHAR || type == Types.CHAR ? Types.VARCHAR : Types.DOUBLE);
            metaData.setNullable(i + 1, java.sql.ResultSetMetaData.columnNullable);
        }
        _rows.setMetaData(metaData);
        for (Iterator it = embeddedData.getRows().iterator(); it.hasNext();) {
            Object[] row = (Object[]) it.next();
            // a row is inserted after the current one: keep the embedded order
            _rows.last();
            _rows.moveToInsertRow();
            for (int i = 0; i < count; i++) {
                Object value = i < row.length ? row[i] : null;
                if (value == null) {
                    _rows.updateNull(i + 1);
                }
                else {
                    _rows.updateObject(i + 1, value);
                }
            }
            _rows.insertRow();
            _rows.moveToCurrentRow();
        }
        _rows.beforeFirst();
    }

    public boolean absolute(int a0) throws java.sql.SQLException {
        return _rows.absolute(a0);
    }

    public void afterLast() throws java.sql.SQLException {
        _rows.afterLast();
    }

    public void beforeFirst() throws java.sql.SQLException {
        _rows.beforeFirst();
    }

    public void cancelRowUpdates() throws java.sql.SQLException {
        _rows.cancelRowUpdates();
    }

    public void clearWarnings() throws java.sql.SQLException {
        _rows.clearWarnings();
    }

    public void close() throws java.sql.SQLException {
        _rows.close();
    }

    public void deleteRow() throws java.sql.SQLException {
        _rows.deleteRow();
    }

    public int findColumn(java.lang.String a0) throws java.sql.SQLException {
        return _rows.findColumn(a0);
    }

    public boolean first() throws java.sql.SQLException {
        return _rows.first();
    }

    public java.sql.Array getArray(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getArray(a0);
    }

    public java.sql.Array getArray(int a0) throws java.sql.SQLException {
        return _rows.getArray(a0);
    }

    public java.io.InputStream getAsciiStream(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getAsciiStream(a0);
    }

    public java.io.InputStream getAsciiStream(int a0) throws java.sql.SQLException {
        return _rows.getAsciiStream(a0);
    }

    public java.math.BigDecimal getBigDecimal(java.lang.String a0, int a1) throws java.sql.SQLException {
        return _rows.getBigDecimal(a0, a1);
    }

    public java.math.BigDecimal getBigDecimal(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getBigDecimal(a0);
    }

    public java.math.BigDecimal getBigDecimal(int a0, int a1) throws java.sql.SQLException {
        return _rows.getBigDecimal(a0, a1);
    }

    public java.math.BigDecimal getBigDecimal(int a0) throws java.sql.SQLException {
        return _rows.getBigDecimal(a0);
    }

    public java.io.InputStream getBinaryStream(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getBinaryStream(a0);
    }

    public java.io.InputStream getBinaryStream(int a0) throws java.sql.SQLException {
        return _rows.getBinaryStream(a0);
    }

    public java.sql.Blob getBlob(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getBlob(a0);
    }

    public java.sql.Blob getBlob(int a0) throws java.sql.SQLException {
        return _rows.getBlob(a0);
    }

    public boolean getBoolean(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getBoolean(a0);
    }

    public boolean getBoolean(int a0) throws java.sql.SQLException {
        return _rows.getBoolean(a0);
    }

    public byte getByte(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getByte(a0);
    }

    public byte getByte(int a0) throws java.sql.SQLException {
        return _rows.getByte(a0);
    }

    public byte[] getBytes(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getBytes(a0);
    }

    public byte[] getBytes(int a0) throws java.sql.SQLException {
        return _rows.getBytes(a0);
    }

    public java.io.Reader getCharacterStream(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getCharacterStream(a0);
    }

    public java.io.Reader getCharacterStream(int a0) throws java.sql.SQLException {
        return _rows.getCharacterStream(a0);
    }

    public java.sql.Clob getClob(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getClob(a0);
    }

    public java.sql.Clob getClob(int a0) throws java.sql.SQLException {
        return _rows.getClob(a0);
    }

    public int getConcurrency() throws java.sql.SQLException {
        return _rows.getConcurrency();
    }

    public java.lang.String getCursorName() throws java.sql.SQLException {
        return _rows.getCursorName();
    }

    public java.sql.Date getDate(java.lang.String a0, java.util.Calendar a1) throws java.sql.SQLException {
        return _rows.getDate(a0, a1);
    }

    public java.sql.Date getDate(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getDate(a0);
    }

    public java.sql.Date getDate(int a0, java.util.Calendar a1) throws java.sql.SQLException {
        return _rows.getDate(a0, a1);
    }

    public java.sql.Date getDate(int a0) throws java.sql.SQLException {
        return _rows.getDate(a0);
    }

    public double getDouble(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getDouble(a0);
    }

    public double getDouble(int a0) throws java.sql.SQLException {
        return _rows.getDouble(a0);
    }

    public int getFetchDirection() throws java.sql.SQLException {
        return _rows.getFetchDirection();
    }

    public int getFetchSize() throws java.sql.SQLException {
        return _rows.getFetchSize();
    }

    public float getFloat(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getFloat(a0);
    }

    public float getFloat(int a0) throws java.sql.SQLException {
        return _rows.getFloat(a0);
    }

    public int getHoldability() throws java.sql.SQLException {
        return _rows.getHoldability();
    }

    public int getInt(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getInt(a0);
    }

    public int getInt(int a0) throws java.sql.SQLException {
        return _rows.getInt(a0);
    }

    public long getLong(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getLong(a0);
    }

    public long getLong(int a0) throws java.sql.SQLException {
        return _rows.getLong(a0);
    }

    public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException {
        return _rows.getMetaData();
    }

    public java.io.Reader getNCharacterStream(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getNCharacterStream(a0);
    }

    public java.io.Reader getNCharacterStream(int a0) throws java.sql.SQLException {
        return _rows.getNCharacterStream(a0);
    }

    public java.sql.NClob getNClob(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getNClob(a0);
    }

    public java.sql.NClob getNClob(int a0) throws java.sql.SQLException {
        return _rows.getNClob(a0);
    }

    public java.lang.String getNString(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getNString(a0);
    }

    public java.lang.String getNString(int a0) throws java.sql.SQLException {
        return _rows.getNString(a0);
    }

    public <T> T getObject(java.lang.String a0, java.lang.Class<T> a1) throws java.sql.SQLException {
        return _rows.getObject(a0, a1);
    }

    public java.lang.Object getObject(java.lang.String a0, java.util.Map<java.lang.String, java.lang.Class<?>> a1) throws java.sql.SQLException {
        return _rows.getObject(a0, a1);
    }

    public java.lang.Object getObject(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getObject(a0);
    }

    public <T> T getObject(int a0, java.lang.Class<T> a1) throws java.sql.SQLException {
        return _rows.getObject(a0, a1);
    }

    public java.lang.Object getObject(int a0, java.util.Map<java.lang.String, java.lang.Class<?>> a1) throws java.sql.SQLException {
        return _rows.getObject(a0, a1);
    }

    public java.lang.Object getObject(int a0) throws java.sql.SQLException {
        return _rows.getObject(a0);
    }

    public java.sql.Ref getRef(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getRef(a0);
    }

    public java.sql.Ref getRef(int a0) throws java.sql.SQLException {
        return _rows.getRef(a0);
    }

    public int getRow() throws java.sql.SQLException {
        return _rows.getRow();
    }

    public java.sql.RowId getRowId(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getRowId(a0);
    }

    public java.sql.RowId getRowId(int a0) throws java.sql.SQLException {
        return _rows.getRowId(a0);
    }

    public java.sql.SQLXML getSQLXML(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getSQLXML(a0);
    }

    public java.sql.SQLXML getSQLXML(int a0) throws java.sql.SQLException {
        return _rows.getSQLXML(a0);
    }

    public short getShort(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getShort(a0);
    }

    public short getShort(int a0) throws java.sql.SQLException {
        return _rows.getShort(a0);
    }

    public java.sql.Statement getStatement() throws java.sql.SQLException {
        return _rows.getStatement();
    }

    public java.lang.String getString(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getString(a0);
    }

    public java.lang.String getString(int a0) throws java.sql.SQLException {
        return _rows.getString(a0);
    }

    public java.sql.Time getTime(java.lang.String a0, java.util.Calendar a1) throws java.sql.SQLException {
        return _rows.getTime(a0, a1);
    }

    public java.sql.Time getTime(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getTime(a0);
    }

    public java.sql.Time getTime(int a0, java.util.Calendar a1) throws java.sql.SQLException {
        return _rows.getTime(a0, a1);
    }

    public java.sql.Time getTime(int a0) throws java.sql.SQLException {
        return _rows.getTime(a0);
    }

    public java.sql.Timestamp getTimestamp(java.lang.String a0, java.util.Calendar a1) throws java.sql.SQLException {
        return _rows.getTimestamp(a0, a1);
    }

    public java.sql.Timestamp getTimestamp(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getTimestamp(a0);
    }

    public java.sql.Timestamp getTimestamp(int a0, java.util.Calendar a1) throws java.sql.SQLException {
        return _rows.getTimestamp(a0, a1);
    }

    public java.sql.Timestamp getTimestamp(int a0) throws java.sql.SQLException {
        return _rows.getTimestamp(a0);
    }

    public int getType() throws java.sql.SQLException {
        return _rows.getType();
    }

    public java.net.URL getURL(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getURL(a0);
    }

    public java.net.URL getURL(int a0) throws java.sql.SQLException {
        return _rows.getURL(a0);
    }

    public java.io.InputStream getUnicodeStream(java.lang.String a0) throws java.sql.SQLException {
        return _rows.getUnicodeStream(a0);
    }

    public java.io.InputStream getUnicodeStream(int a0) throws java.sql.SQLException {
        return _rows.getUnicodeStream(a0);
    }

    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
        return _rows.getWarnings();
    }

    public void insertRow() throws java.sql.SQLException {
        _rows.insertRow();
    }

    public boolean isAfterLast() throws java.sql.SQLException {
        return _rows.isAfterLast();
    }

    public boolean isBeforeFirst() throws java.sql.SQLException {
        return _rows.isBeforeFirst();
    }

    public boolean isClosed() throws java.sql.SQLException {
        return _rows.isClosed();
    }

    public boolean isFirst() throws java.sql.SQLException {
        return _rows.isFirst();
    }

    public boolean isLast() throws java.sql.SQLException {
        return _rows.isLast();
    }

    public boolean isWrapperFor(java.lang.Class<?> a0) throws java.sql.SQLException {
        return _rows.isWrapperFor(a0);
    }

    public boolean last() throws java.sql.SQLException {
        return _rows.last();
    }

    public void moveToCurrentRow() throws java.sql.SQLException {
        _rows.moveToCurrentRow();
    }

    public void moveToInsertRow() throws java.sql.SQLException {
        _rows.moveToInsertRow();
    }

    public boolean next() throws java.sql.SQLException {
        return _rows.next();
    }

    public boolean previous() throws java.sql.SQLException {
        return _rows.previous();
    }

    public void refreshRow() throws java.sql.SQLException {
        _rows.refreshRow();
    }

    public boolean relative(int a0) throws java.sql.SQLException {
        return _rows.relative(a0);
    }

    public boolean rowDeleted() throws java.sql.SQLException {
        return _rows.rowDeleted();
    }

    public boolean rowInserted() throws java.sql.SQLException {
        return _rows.rowInserted();
    }

    public boolean rowUpdated() throws java.sql.SQLException {
        return _rows.rowUpdated();
    }

    public void setFetchDirection(int a0) throws java.sql.SQLException {
        _rows.setFetchDirection(a0);
    }

    public void setFetchSize(int a0) throws java.sql.SQLException {
        _rows.setFetchSize(a0);
    }

    public <T> T unwrap(java.lang.Class<T> a0) throws java.sql.SQLException {
        return _rows.unwrap(a0);
    }

    public void updateArray(java.lang.String a0, java.sql.Array a1) throws java.sql.SQLException {
        _rows.updateArray(a0, a1);
    }

    public void updateArray(int a0, java.sql.Array a1) throws java.sql.SQLException {
        _rows.updateArray(a0, a1);
    }

    public void updateAsciiStream(java.lang.String a0, java.io.InputStream a1, int a2) throws java.sql.SQLException {
        _rows.updateAsciiStream(a0, a1, a2);
    }

    public void updateAsciiStream(java.lang.String a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
        _rows.updateAsciiStream(a0, a1, a2);
    }

    public void updateAsciiStream(java.lang.String a0, java.io.InputStream a1) throws java.sql.SQLException {
        _rows.updateAsciiStream(a0, a1);
    }

    public void updateAsciiStream(int a0, java.io.InputStream a1, int a2) throws java.sql.SQLException {
        _rows.updateAsciiStream(a0, a1, a2);
    }

    public void updateAsciiStream(int a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
        _rows.updateAsciiStream(a0, a1, a2);
    }

    public void updateAsciiStream(int a0, java.io.InputStream a1) throws java.sql.SQLException {
        _rows.updateAsciiStream(a0, a1);
    }

    public void updateBigDecimal(java.lang.String a0, java.math.BigDecimal a1) throws java.sql.SQLException {
        _rows.updateBigDecimal(a0, a1);
    }

    public void updateBigDecimal(int a0, java.math.BigDecimal a1) throws java.sql.SQLException {
        _rows.updateBigDecimal(a0, a1);
    }

    public void updateBinaryStream(java.lang.String a0, java.io.InputStream a1, int a2) throws java.sql.SQLException {
        _rows.updateBinaryStream(a0, a1, a2);
    }

    public void updateBinaryStream(java.lang.String a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
        _rows.updateBinaryStream(a0, a1, a2);
    }

    public void updateBinaryStream(java.lang.String a0, java.io.InputStream a1) throws java.sql.SQLException {
        _rows.updateBinaryStream(a0, a1);
    }

    public void updateBinaryStream(int a0, java.io.InputStream a1, int a2) throws java.sql.SQLException {
        _rows.updateBinaryStream(a0, a1, a2);
    }

    public void updateBinaryStream(int a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
        _rows.updateBinaryStream(a0, a1, a2);
    }

    public void updateBinaryStream(int a0, java.io.InputStream a1) throws java.sql.SQLException {
        _rows.updateBinaryStream(a0, a1);
    }

    public void updateBlob(java.lang.String a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
        _rows.updateBlob(a0, a1, a2);
    }

    public void updateBlob(java.lang.String a0, java.io.InputStream a1) throws java.sql.SQLException {
        _rows.updateBlob(a0, a1);
    }

    public void updateBlob(java.lang.String a0, java.sql.Blob a1) throws java.sql.SQLException {
        _rows.updateBlob(a0, a1);
    }

    public void updateBlob(int a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
        _rows.updateBlob(a0, a1, a2);
    }

    public void updateBlob(int a0, java.io.InputStream a1) throws java.sql.SQLException {
        _rows.updateBlob(a0, a1);
    }

    public void updateBlob(int a0, java.sql.Blob a1) throws java.sql.SQLException {
        _rows.updateBlob(a0, a1);
    }

    public void updateBoolean(java.lang.String a0, boolean a1) throws java.sql.SQLException {
        _rows.updateBoolean(a0, a1);
    }

    public void updateBoolean(int a0, boolean a1) throws java.sql.SQLException {
        _rows.updateBoolean(a0, a1);
    }

    public void updateByte(java.lang.String a0, byte a1) throws java.sql.SQLException {
        _rows.updateByte(a0, a1);
    }

    public void updateByte(int a0, byte a1) throws java.sql.SQLException {
        _rows.updateByte(a0, a1);
    }

    public void updateBytes(java.lang.String a0, byte[] a1) throws java.sql.SQLException {
        _rows.updateBytes(a0, a1);
    }

    public void updateBytes(int a0, byte[] a1) throws java.sql.SQLException {
        _rows.updateBytes(a0, a1);
    }

    public void updateCharacterStream(java.lang.String a0, java.io.Reader a1, int a2) throws java.sql.SQLException {
        _rows.updateCharacterStream(a0, a1, a2);
    }

    public void updateCharacterStream(java.lang.String a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
        _rows.updateCharacterStream(a0, a1, a2);
    }

    public void updateCharacterStream(java.lang.String a0, java.io.Reader a1) throws java.sql.SQLException {
        _rows.updateCharacterStream(a0, a1);
    }

    public void updateCharacterStream(int a0, java.io.Reader a1, int a2) throws java.sql.SQLException {
        _rows.updateCharacterStream(a0, a1, a2);
    }

    public void updateCharacterStream(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
        _rows.updateCharacterStream(a0, a1, a2);
    }

    public void updateCharacterStream(int a0, java.io.Reader a1) throws java.sql.SQLException {
        _rows.updateCharacterStream(a0, a1);
    }

    public void updateClob(java.lang.String a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
        _rows.updateClob(a0, a1, a2);
    }

    public void updateClob(java.lang.String a0, java.io.Reader a1) throws java.sql.SQLException {
        _rows.updateClob(a0, a1);
    }

    public void updateClob(java.lang.String a0, java.sql.Clob a1) throws java.sql.SQLException {
        _rows.updateClob(a0, a1);
    }

    public void updateClob(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
        _rows.updateClob(a0, a1, a2);
    }

    public void updateClob(int a0, java.io.Reader a1) throws java.sql.SQLException {
        _rows.updateClob(a0, a1);
    }

    public void updateClob(int a0, java.sql.Clob a1) throws java.sql.SQLException {
        _rows.updateClob(a0, a1);
    }

    public void updateDate(java.lang.String a0, java.sql.Date a1) throws java.sql.SQLException {
        _rows.updateDate(a0, a1);
    }

    public void updateDate(int a0, java.sql.Date a1) throws java.sql.SQLException {
        _rows.updateDate(a0, a1);
    }

    public void updateDouble(java.lang.String a0, double a1) throws java.sql.SQLException {
        _rows.updateDouble(a0, a1);
    }

    public void updateDouble(int a0, double a1) throws java.sql.SQLException {
        _rows.updateDouble(a0, a1);
    }

    public void updateFloat(java.lang.String a0, float a1) throws java.sql.SQLException {
        _rows.updateFloat(a0, a1);
    }

    public void updateFloat(int a0, float a1) throws java.sql.SQLException {
        _rows.updateFloat(a0, a1);
    }

    public void updateInt(java.lang.String a0, int a1) throws java.sql.SQLException {
        _rows.updateInt(a0, a1);
    }

    public void updateInt(int a0, int a1) throws java.sql.SQLException {
        _rows.updateInt(a0, a1);
    }

    public void updateLong(java.lang.String a0, long a1) throws java.sql.SQLException {
        _rows.updateLong(a0, a1);
    }

    public void updateLong(int a0, long a1) throws java.sql.SQLException {
        _rows.updateLong(a0, a1);
    }

    public void updateNCharacterStream(java.lang.String a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
        _rows.updateNCharacterStream(a0, a1, a2);
    }

    public void updateNCharacterStream(java.lang.String a0, java.io.Reader a1) throws java.sql.SQLException {
        _rows.updateNCharacterStream(a0, a1);
    }

    public void updateNCharacterStream(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
        _rows.updateNCharacterStream(a0, a1, a2);
    }

    public void updateNCharacterStream(int a0, java.io.Reader a1) throws java.sql.SQLException {
        _rows.updateNCharacterStream(a0, a1);
    }

    public void updateNClob(java.lang.String a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
        _rows.updateNClob(a0, a1, a2);
    }

    public void updateNClob(java.lang.String a0, java.io.Reader a1) throws java.sql.SQLException {
        _rows.updateNClob(a0, a1);
    }

    public void updateNClob(java.lang.String a0, java.sql.NClob a1) throws java.sql.SQLException {
        _rows.updateNClob(a0, a1);
    }

    public void updateNClob(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
        _rows.updateNClob(a0, a1, a2);
    }

    public void updateNClob(int a0, java.io.Reader a1) throws java.sql.SQLException {
        _rows.updateNClob(a0, a1);
    }

    public void updateNClob(int a0, java.sql.NClob a1) throws java.sql.SQLException {
        _rows.updateNClob(a0, a1);
    }

    public void updateNString(java.lang.String a0, java.lang.String a1) throws java.sql.SQLException {
        _rows.updateNString(a0, a1);
    }

    public void updateNString(int a0, java.lang.String a1) throws java.sql.SQLException {
        _rows.updateNString(a0, a1);
    }

    public void updateNull(java.lang.String a0) throws java.sql.SQLException {
        _rows.updateNull(a0);
    }

    public void updateNull(int a0) throws java.sql.SQLException {
        _rows.updateNull(a0);
    }

    public void updateObject(java.lang.String a0, java.lang.Object a1, int a2) throws java.sql.SQLException {
        _rows.updateObject(a0, a1, a2);
    }

    public void updateObject(java.lang.String a0, java.lang.Object a1, java.sql.SQLType a2, int a3) throws java.sql.SQLException {
        _rows.updateObject(a0, a1, a2, a3);
    }

    public void updateObject(java.lang.String a0, java.lang.Object a1, java.sql.SQLType a2) throws java.sql.SQLException {
        _rows.updateObject(a0, a1, a2);
    }

    public void updateObject(java.lang.String a0, java.lang.Object a1) throws java.sql.SQLException {
        _rows.updateObject(a0, a1);
    }

    public void updateObject(int a0, java.lang.Object a1, int a2) throws java.sql.SQLException {
        _rows.updateObject(a0, a1, a2);
    }

    public void updateObject(int a0, java.lang.Object a1, java.sql.SQLType a2, int a3) throws java.sql.SQLException {
        _rows.updateObject(a0, a1, a2, a3);
    }

    public void updateObject(int a0, java.lang.Object a1, java.sql.SQLType a2) throws java.sql.SQLException {
        _rows.updateObject(a0, a1, a2);
    }

    public void updateObject(int a0, java.lang.Object a1) throws java.sql.SQLException {
        _rows.updateObject(a0, a1);
    }

    public void updateRef(java.lang.String a0, java.sql.Ref a1) throws java.sql.SQLException {
        _rows.updateRef(a0, a1);
    }

    public void updateRef(int a0, java.sql.Ref a1) throws java.sql.SQLException {
        _rows.updateRef(a0, a1);
    }

    public void updateRow() throws java.sql.SQLException {
        _rows.updateRow();
    }

    public void updateRowId(java.lang.String a0, java.sql.RowId a1) throws java.sql.SQLException {
        _rows.updateRowId(a0, a1);
    }

    public void updateRowId(int a0, java.sql.RowId a1) throws java.sql.SQLException {
        _rows.updateRowId(a0, a1);
    }

    public void updateSQLXML(java.lang.String a0, java.sql.SQLXML a1) throws java.sql.SQLException {
        _rows.updateSQLXML(a0, a1);
    }

    public void updateSQLXML(int a0, java.sql.SQLXML a1) throws java.sql.SQLException {
        _rows.updateSQLXML(a0, a1);
    }

    public void updateShort(java.lang.String a0, short a1) throws java.sql.SQLException {
        _rows.updateShort(a0, a1);
    }

    public void updateShort(int a0, short a1) throws java.sql.SQLException {
        _rows.updateShort(a0, a1);
    }

    public void updateString(java.lang.String a0, java.lang.String a1) throws java.sql.SQLException {
        _rows.updateString(a0, a1);
    }

    public void updateString(int a0, java.lang.String a1) throws java.sql.SQLException {
        _rows.updateString(a0, a1);
    }

    public void updateTime(java.lang.String a0, java.sql.Time a1) throws java.sql.SQLException {
        _rows.updateTime(a0, a1);
    }

    public void updateTime(int a0, java.sql.Time a1) throws java.sql.SQLException {
        _rows.updateTime(a0, a1);
    }

    public void updateTimestamp(java.lang.String a0, java.sql.Timestamp a1) throws java.sql.SQLException {
        _rows.updateTimestamp(a0, a1);
    }

    public void updateTimestamp(int a0, java.sql.Timestamp a1) throws java.sql.SQLException {
        _rows.updateTimestamp(a0, a1);
    }

    public boolean wasNull() throws java.sql.SQLException {
        return _rows.wasNull();
    }

}
