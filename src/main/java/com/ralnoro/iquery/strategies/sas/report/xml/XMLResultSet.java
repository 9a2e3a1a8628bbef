/*
 * Presents a tabular result kept in the report XML through the JDBC ResultSet interface by copying
 * it once into an in-memory CachedRowSet. The constructor builds column metadata, narrowing each
 * type to VARCHAR or DOUBLE, appends the rows in their embedded order and leaves the cursor before
 * the first row. Every other method forwards to that row set, so cursor position, warnings,
 * pending updates and closed state all live in _rows. Nothing here reads the embedded data after
 * construction or writes back to it, so any update changes only the cached copy.
 */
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

    /**
     * The only state; it is set once in the constructor and used by every forwarding method.
     */
    private final CachedRowSet _rows;

    /**
     * Embedded columns are indexed from 0 while JDBC columns start at 1, hence every i + 1 below.
     * Any SQLException raised while building the rows reaches the caller, and no result set is
     * made.
     */
    public XMLResultSet(EmbeddedData embeddedData) throws SQLException {
        _rows = RowSetProvider.newFactory().createCachedRowSet();
        int count = embeddedData.getColumnCount();
        RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
        // The count is set first because RowSetMetaDataImpl rejects column indexes beyond it.
        metaData.setColumnCount(count);
        for (int i = 0; i < count; i++) {
            metaData.setColumnName(i + 1, embeddedData.getColumnName(i));
            metaData.setColumnLabel(i + 1, embeddedData.getColumnLabel(i));
            int type = embeddedData.getColumnType(i);
            // Character types become VARCHAR and every other code is declared DOUBLE; e.g. CHAR
            // becomes VARCHAR, while INTEGER or DATE becomes DOUBLE.
            metaData.setColumnType(i + 1, type == Types.VARCHAR || type == Types.CHAR ? Types.VARCHAR : Types.DOUBLE);
            // Every column is declared nullable, which matches the null values stored below.
            metaData.setNullable(i + 1, java.sql.ResultSetMetaData.columnNullable);
        }
        // Metadata is set before any row is added, since the insert row takes its width from it.
        _rows.setMetaData(metaData);
        // With no rows the loop never runs, the set stays empty, and the first next() returns
        // false.
        for (Iterator it = embeddedData.getRows().iterator(); it.hasNext();) {
            // Each row must be an Object array; anything else fails with ClassCastException.
            Object[] row = (Object[]) it.next();
            // a row is inserted after the current one: keep the embedded order
            _rows.last();
            _rows.moveToInsertRow();
            for (int i = 0; i < count; i++) {
                // A short row is padded with nulls, and extra values in a long row are ignored;
                // e.g. with 3 columns, {"A", 2.0} stores "A", 2.0 and NULL.
                Object value = i < row.length ? row[i] : null;
                if (value == null) {
                    // Stored as SQL NULL, so a later read of this column makes wasNull return
                    // true.
                    _rows.updateNull(i + 1);
                }
                else {
                    // Stored as given; nothing here converts it to the declared VARCHAR or DOUBLE
                    // type.
                    _rows.updateObject(i + 1, value);
                }
            }
            // The loop above has set every column, nulls included, before the row is inserted.
            _rows.insertRow();
            // Leaves the insert row so that the next pass's last() moves among the real rows
            // again.
            _rows.moveToCurrentRow();
        }
        // A caller's first next() then lands on the first embedded row.
        _rows.beforeFirst();
    }

    /**
     * Row numbers start at 1. As JDBC defines, a negative number counts back from the end, so
     * absolute(-1) moves to the last row, and 0 moves before the first.
     */
    public boolean absolute(int row) throws java.sql.SQLException {
        return _rows.absolute(row);
    }

    /**
     * Placing the cursor after the last row lets previous() walk the rows backward.
     */
    public void afterLast() throws java.sql.SQLException {
        _rows.afterLast();
    }

    /**
     * Because all rows stay in memory, rewinding here allows another full pass without rebuilding
     * from the embedded data.
     */
    public void beforeFirst() throws java.sql.SQLException {
        _rows.beforeFirst();
    }

    /**
     * Drops updates not yet applied to the current cached row; the embedded data is never
     * involved.
     */
    public void cancelRowUpdates() throws java.sql.SQLException {
        _rows.cancelRowUpdates();
    }

    /**
     * Warnings belong to the cached row set, so clearing them here clears what getWarnings
     * reports.
     */
    public void clearWarnings() throws java.sql.SQLException {
        _rows.clearWarnings();
    }

    /**
     * Closes the cached row set; reading the rows again means building a new XMLResultSet from the
     * embedded data.
     */
    public void close() throws java.sql.SQLException {
        _rows.close();
    }

    /**
     * Removes the current row from the cached copy only; the embedded result still holds it.
     */
    public void deleteRow() throws java.sql.SQLException {
        _rows.deleteRow();
    }

    /**
     * Resolves the column through the metadata built in the constructor and returns a 1-based
     * index usable by the int overloads.
     */
    public int findColumn(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.findColumn(columnLabel);
    }

    /**
     * Per JDBC this returns false when there are no rows, as for an empty embedded result.
     */
    public boolean first() throws java.sql.SQLException {
        return _rows.first();
    }

    /**
     * No column is declared ARRAY; how the stored value is treated is decided by the row set.
     */
    public java.sql.Array getArray(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getArray(columnLabel);
    }

    public java.sql.Array getArray(int columnIndex) throws java.sql.SQLException {
        return _rows.getArray(columnIndex);
    }

    public java.io.InputStream getAsciiStream(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getAsciiStream(columnLabel);
    }

    public java.io.InputStream getAsciiStream(int columnIndex) throws java.sql.SQLException {
        return _rows.getAsciiStream(columnIndex);
    }

    public java.math.BigDecimal getBigDecimal(java.lang.String columnLabel, int scale) throws java.sql.SQLException {
        return _rows.getBigDecimal(columnLabel, scale);
    }

    public java.math.BigDecimal getBigDecimal(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getBigDecimal(columnLabel);
    }

    public java.math.BigDecimal getBigDecimal(int columnIndex, int scale) throws java.sql.SQLException {
        return _rows.getBigDecimal(columnIndex, scale);
    }

    /**
     * Numeric columns are declared DOUBLE, so a BigDecimal read here is whatever the row set
     * derives from the stored value.
     */
    public java.math.BigDecimal getBigDecimal(int columnIndex) throws java.sql.SQLException {
        return _rows.getBigDecimal(columnIndex);
    }

    public java.io.InputStream getBinaryStream(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getBinaryStream(columnLabel);
    }

    public java.io.InputStream getBinaryStream(int columnIndex) throws java.sql.SQLException {
        return _rows.getBinaryStream(columnIndex);
    }

    public java.sql.Blob getBlob(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getBlob(columnLabel);
    }

    public java.sql.Blob getBlob(int columnIndex) throws java.sql.SQLException {
        return _rows.getBlob(columnIndex);
    }

    /**
     * Per JDBC a SQL NULL reads as false; check wasNull to tell it apart from a stored false.
     */
    public boolean getBoolean(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getBoolean(columnLabel);
    }

    public boolean getBoolean(int columnIndex) throws java.sql.SQLException {
        return _rows.getBoolean(columnIndex);
    }

    public byte getByte(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getByte(columnLabel);
    }

    public byte getByte(int columnIndex) throws java.sql.SQLException {
        return _rows.getByte(columnIndex);
    }

    public byte[] getBytes(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getBytes(columnLabel);
    }

    public byte[] getBytes(int columnIndex) throws java.sql.SQLException {
        return _rows.getBytes(columnIndex);
    }

    public java.io.Reader getCharacterStream(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getCharacterStream(columnLabel);
    }

    public java.io.Reader getCharacterStream(int columnIndex) throws java.sql.SQLException {
        return _rows.getCharacterStream(columnIndex);
    }

    public java.sql.Clob getClob(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getClob(columnLabel);
    }

    public java.sql.Clob getClob(int columnIndex) throws java.sql.SQLException {
        return _rows.getClob(columnIndex);
    }

    /**
     * Reports the row set's concurrency; whatever it allows, updates reach only the cached rows.
     */
    public int getConcurrency() throws java.sql.SQLException {
        return _rows.getConcurrency();
    }

    public java.lang.String getCursorName() throws java.sql.SQLException {
        return _rows.getCursorName();
    }

    /**
     * The calendar is passed unchanged to the row set.
     */
    public java.sql.Date getDate(java.lang.String columnLabel, java.util.Calendar cal) throws java.sql.SQLException {
        return _rows.getDate(columnLabel, cal);
    }

    public java.sql.Date getDate(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getDate(columnLabel);
    }

    public java.sql.Date getDate(int columnIndex, java.util.Calendar cal) throws java.sql.SQLException {
        return _rows.getDate(columnIndex, cal);
    }

    /**
     * Columns are declared only VARCHAR or DOUBLE, so a date read depends on how the row set
     * converts the stored value.
     */
    public java.sql.Date getDate(int columnIndex) throws java.sql.SQLException {
        return _rows.getDate(columnIndex);
    }

    public double getDouble(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getDouble(columnLabel);
    }

    /**
     * Per JDBC a SQL NULL reads as 0, which is also a valid stored number; wasNull tells the two
     * apart.
     */
    public double getDouble(int columnIndex) throws java.sql.SQLException {
        return _rows.getDouble(columnIndex);
    }

    public int getFetchDirection() throws java.sql.SQLException {
        return _rows.getFetchDirection();
    }

    /**
     * All rows are already in memory, so the fetch size causes no further loading here.
     */
    public int getFetchSize() throws java.sql.SQLException {
        return _rows.getFetchSize();
    }

    public float getFloat(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getFloat(columnLabel);
    }

    /**
     * A value read as float may lose precision compared with getDouble on the same column.
     */
    public float getFloat(int columnIndex) throws java.sql.SQLException {
        return _rows.getFloat(columnIndex);
    }

    public int getHoldability() throws java.sql.SQLException {
        return _rows.getHoldability();
    }

    /**
     * The label forms resolve the column through the constructor's metadata; per JDBC, a label
     * that matches no column raises SQLException.
     */
    public int getInt(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getInt(columnLabel);
    }

    /**
     * A padded or null column reads as 0 here, like any SQL NULL under JDBC.
     */
    public int getInt(int columnIndex) throws java.sql.SQLException {
        return _rows.getInt(columnIndex);
    }

    public long getLong(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getLong(columnLabel);
    }

    public long getLong(int columnIndex) throws java.sql.SQLException {
        return _rows.getLong(columnIndex);
    }

    /**
     * Returns the metadata built in the constructor: types are only VARCHAR or DOUBLE, and every
     * column is nullable.
     */
    public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException {
        return _rows.getMetaData();
    }

    public java.io.Reader getNCharacterStream(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getNCharacterStream(columnLabel);
    }

    public java.io.Reader getNCharacterStream(int columnIndex) throws java.sql.SQLException {
        return _rows.getNCharacterStream(columnIndex);
    }

    public java.sql.NClob getNClob(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getNClob(columnLabel);
    }

    public java.sql.NClob getNClob(int columnIndex) throws java.sql.SQLException {
        return _rows.getNClob(columnIndex);
    }

    public java.lang.String getNString(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getNString(columnLabel);
    }

    public java.lang.String getNString(int columnIndex) throws java.sql.SQLException {
        return _rows.getNString(columnIndex);
    }

    public <T> T getObject(java.lang.String columnLabel, java.lang.Class<T> type) throws java.sql.SQLException {
        return _rows.getObject(columnLabel, type);
    }

    public java.lang.Object getObject(java.lang.String columnLabel, java.util.Map<java.lang.String, java.lang.Class<?>> map) throws java.sql.SQLException {
        return _rows.getObject(columnLabel, map);
    }

    public java.lang.Object getObject(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getObject(columnLabel);
    }

    public <T> T getObject(int columnIndex, java.lang.Class<T> type) throws java.sql.SQLException {
        return _rows.getObject(columnIndex, type);
    }

    public java.lang.Object getObject(int columnIndex, java.util.Map<java.lang.String, java.lang.Class<?>> map) throws java.sql.SQLException {
        return _rows.getObject(columnIndex, map);
    }

    /**
     * Gives the value as stored from the embedded row, or null for a missing or padded column.
     */
    public java.lang.Object getObject(int columnIndex) throws java.sql.SQLException {
        return _rows.getObject(columnIndex);
    }

    public java.sql.Ref getRef(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getRef(columnLabel);
    }

    public java.sql.Ref getRef(int columnIndex) throws java.sql.SQLException {
        return _rows.getRef(columnIndex);
    }

    /**
     * The current 1-based row number; per JDBC it is 0 when the cursor is before the first or
     * after the last row.
     */
    public int getRow() throws java.sql.SQLException {
        return _rows.getRow();
    }

    /**
     * The embedded rows carry no row identifiers of their own; any answer comes from the row set.
     */
    public java.sql.RowId getRowId(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getRowId(columnLabel);
    }

    public java.sql.RowId getRowId(int columnIndex) throws java.sql.SQLException {
        return _rows.getRowId(columnIndex);
    }

    public java.sql.SQLXML getSQLXML(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getSQLXML(columnLabel);
    }

    public java.sql.SQLXML getSQLXML(int columnIndex) throws java.sql.SQLException {
        return _rows.getSQLXML(columnIndex);
    }

    public short getShort(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getShort(columnLabel);
    }

    public short getShort(int columnIndex) throws java.sql.SQLException {
        return _rows.getShort(columnIndex);
    }

    /**
     * No Statement was used to fill these rows; the answer comes from the row set alone.
     */
    public java.sql.Statement getStatement() throws java.sql.SQLException {
        return _rows.getStatement();
    }

    public java.lang.String getString(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getString(columnLabel);
    }

    /**
     * Character columns are declared VARCHAR; for DOUBLE columns the text comes from the row set's
     * conversion of the stored value.
     */
    public java.lang.String getString(int columnIndex) throws java.sql.SQLException {
        return _rows.getString(columnIndex);
    }

    public java.sql.Time getTime(java.lang.String columnLabel, java.util.Calendar cal) throws java.sql.SQLException {
        return _rows.getTime(columnLabel, cal);
    }

    public java.sql.Time getTime(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getTime(columnLabel);
    }

    public java.sql.Time getTime(int columnIndex, java.util.Calendar cal) throws java.sql.SQLException {
        return _rows.getTime(columnIndex, cal);
    }

    public java.sql.Time getTime(int columnIndex) throws java.sql.SQLException {
        return _rows.getTime(columnIndex);
    }

    public java.sql.Timestamp getTimestamp(java.lang.String columnLabel, java.util.Calendar cal) throws java.sql.SQLException {
        return _rows.getTimestamp(columnLabel, cal);
    }

    public java.sql.Timestamp getTimestamp(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getTimestamp(columnLabel);
    }

    public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws java.sql.SQLException {
        return _rows.getTimestamp(columnIndex, cal);
    }

    public java.sql.Timestamp getTimestamp(int columnIndex) throws java.sql.SQLException {
        return _rows.getTimestamp(columnIndex);
    }

    /**
     * The scrolling methods here rely on the rows being cached rather than streamed from a source.
     */
    public int getType() throws java.sql.SQLException {
        return _rows.getType();
    }

    public java.net.URL getURL(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getURL(columnLabel);
    }

    public java.net.URL getURL(int columnIndex) throws java.sql.SQLException {
        return _rows.getURL(columnIndex);
    }

    public java.io.InputStream getUnicodeStream(java.lang.String columnLabel) throws java.sql.SQLException {
        return _rows.getUnicodeStream(columnLabel);
    }

    public java.io.InputStream getUnicodeStream(int columnIndex) throws java.sql.SQLException {
        return _rows.getUnicodeStream(columnIndex);
    }

    /**
     * Warnings come from the cached row set; this class adds none.
     */
    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
        return _rows.getWarnings();
    }

    /**
     * Requires moveToInsertRow and the column updates first; the new row joins the cached copy
     * only.
     */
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

    /**
     * Per JDBC this is false when there are no rows, since no row can be first.
     */
    public boolean isFirst() throws java.sql.SQLException {
        return _rows.isFirst();
    }

    public boolean isLast() throws java.sql.SQLException {
        return _rows.isLast();
    }

    /**
     * The check is made against the cached row set, not against this class.
     */
    public boolean isWrapperFor(java.lang.Class<?> iface) throws java.sql.SQLException {
        return _rows.isWrapperFor(iface);
    }

    /**
     * Per JDBC this returns false only when there are no rows.
     */
    public boolean last() throws java.sql.SQLException {
        return _rows.last();
    }

    /**
     * Returns from the insert row to the row that was current before moveToInsertRow.
     */
    public void moveToCurrentRow() throws java.sql.SQLException {
        _rows.moveToCurrentRow();
    }

    public void moveToInsertRow() throws java.sql.SQLException {
        _rows.moveToInsertRow();
    }

    /**
     * Returns false once past the last row, and on the first call when the embedded result had no
     * rows.
     */
    public boolean next() throws java.sql.SQLException {
        return _rows.next();
    }

    /**
     * Backward moves are possible because every row is held in memory.
     */
    public boolean previous() throws java.sql.SQLException {
        return _rows.previous();
    }

    /**
     * The embedded data is not read again; only the row set's own copy is involved.
     */
    public void refreshRow() throws java.sql.SQLException {
        _rows.refreshRow();
    }

    /**
     * Moves relative to the current row; e.g. relative(-2) from row 5 lands on row 3, and
     * relative(0) stays put.
     */
    public boolean relative(int rows) throws java.sql.SQLException {
        return _rows.relative(rows);
    }

    public boolean rowDeleted() throws java.sql.SQLException {
        return _rows.rowDeleted();
    }

    /**
     * The constructor added every row through insertRow, so the row set may count those rows as
     * inserted.
     */
    public boolean rowInserted() throws java.sql.SQLException {
        return _rows.rowInserted();
    }

    public boolean rowUpdated() throws java.sql.SQLException {
        return _rows.rowUpdated();
    }

    /**
     * Only a hint under JDBC; the rows are already all in memory.
     */
    public void setFetchDirection(int direction) throws java.sql.SQLException {
        _rows.setFetchDirection(direction);
    }

    public void setFetchSize(int rows) throws java.sql.SQLException {
        _rows.setFetchSize(rows);
    }

    /**
     * Handled by the cached row set, whose own type decides which interfaces it can return.
     */
    public <T> T unwrap(java.lang.Class<T> iface) throws java.sql.SQLException {
        return _rows.unwrap(iface);
    }

    /**
     * Like every update method below, this changes only the cached copy; nothing here carries the
     * change back to the embedded data.
     */
    public void updateArray(java.lang.String columnLabel, java.sql.Array x) throws java.sql.SQLException {
        _rows.updateArray(columnLabel, x);
    }

    public void updateArray(int columnIndex, java.sql.Array x) throws java.sql.SQLException {
        _rows.updateArray(columnIndex, x);
    }

    public void updateAsciiStream(java.lang.String columnLabel, java.io.InputStream x, int length) throws java.sql.SQLException {
        _rows.updateAsciiStream(columnLabel, x, length);
    }

    public void updateAsciiStream(java.lang.String columnLabel, java.io.InputStream x, long length) throws java.sql.SQLException {
        _rows.updateAsciiStream(columnLabel, x, length);
    }

    public void updateAsciiStream(java.lang.String columnLabel, java.io.InputStream x) throws java.sql.SQLException {
        _rows.updateAsciiStream(columnLabel, x);
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws java.sql.SQLException {
        _rows.updateAsciiStream(columnIndex, x, length);
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws java.sql.SQLException {
        _rows.updateAsciiStream(columnIndex, x, length);
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream x) throws java.sql.SQLException {
        _rows.updateAsciiStream(columnIndex, x);
    }

    /**
     * Per JDBC, on the insert row this sets a column of the pending row, and on a normal row it
     * takes effect with updateRow.
     */
    public void updateBigDecimal(java.lang.String columnLabel, java.math.BigDecimal x) throws java.sql.SQLException {
        _rows.updateBigDecimal(columnLabel, x);
    }

    public void updateBigDecimal(int columnIndex, java.math.BigDecimal x) throws java.sql.SQLException {
        _rows.updateBigDecimal(columnIndex, x);
    }

    public void updateBinaryStream(java.lang.String columnLabel, java.io.InputStream x, int length) throws java.sql.SQLException {
        _rows.updateBinaryStream(columnLabel, x, length);
    }

    public void updateBinaryStream(java.lang.String columnLabel, java.io.InputStream x, long length) throws java.sql.SQLException {
        _rows.updateBinaryStream(columnLabel, x, length);
    }

    public void updateBinaryStream(java.lang.String columnLabel, java.io.InputStream x) throws java.sql.SQLException {
        _rows.updateBinaryStream(columnLabel, x);
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws java.sql.SQLException {
        _rows.updateBinaryStream(columnIndex, x, length);
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws java.sql.SQLException {
        _rows.updateBinaryStream(columnIndex, x, length);
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream x) throws java.sql.SQLException {
        _rows.updateBinaryStream(columnIndex, x);
    }

    public void updateBlob(java.lang.String columnLabel, java.io.InputStream inputStream, long length) throws java.sql.SQLException {
        _rows.updateBlob(columnLabel, inputStream, length);
    }

    public void updateBlob(java.lang.String columnLabel, java.io.InputStream inputStream) throws java.sql.SQLException {
        _rows.updateBlob(columnLabel, inputStream);
    }

    public void updateBlob(java.lang.String columnLabel, java.sql.Blob x) throws java.sql.SQLException {
        _rows.updateBlob(columnLabel, x);
    }

    public void updateBlob(int columnIndex, java.io.InputStream inputStream, long length) throws java.sql.SQLException {
        _rows.updateBlob(columnIndex, inputStream, length);
    }

    public void updateBlob(int columnIndex, java.io.InputStream inputStream) throws java.sql.SQLException {
        _rows.updateBlob(columnIndex, inputStream);
    }

    public void updateBlob(int columnIndex, java.sql.Blob x) throws java.sql.SQLException {
        _rows.updateBlob(columnIndex, x);
    }

    public void updateBoolean(java.lang.String columnLabel, boolean x) throws java.sql.SQLException {
        _rows.updateBoolean(columnLabel, x);
    }

    public void updateBoolean(int columnIndex, boolean x) throws java.sql.SQLException {
        _rows.updateBoolean(columnIndex, x);
    }

    public void updateByte(java.lang.String columnLabel, byte x) throws java.sql.SQLException {
        _rows.updateByte(columnLabel, x);
    }

    public void updateByte(int columnIndex, byte x) throws java.sql.SQLException {
        _rows.updateByte(columnIndex, x);
    }

    public void updateBytes(java.lang.String columnLabel, byte[] x) throws java.sql.SQLException {
        _rows.updateBytes(columnLabel, x);
    }

    public void updateBytes(int columnIndex, byte[] x) throws java.sql.SQLException {
        _rows.updateBytes(columnIndex, x);
    }

    public void updateCharacterStream(java.lang.String columnLabel, java.io.Reader reader, int length) throws java.sql.SQLException {
        _rows.updateCharacterStream(columnLabel, reader, length);
    }

    public void updateCharacterStream(java.lang.String columnLabel, java.io.Reader reader, long length) throws java.sql.SQLException {
        _rows.updateCharacterStream(columnLabel, reader, length);
    }

    public void updateCharacterStream(java.lang.String columnLabel, java.io.Reader reader) throws java.sql.SQLException {
        _rows.updateCharacterStream(columnLabel, reader);
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws java.sql.SQLException {
        _rows.updateCharacterStream(columnIndex, x, length);
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws java.sql.SQLException {
        _rows.updateCharacterStream(columnIndex, x, length);
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader x) throws java.sql.SQLException {
        _rows.updateCharacterStream(columnIndex, x);
    }

    public void updateClob(java.lang.String columnLabel, java.io.Reader reader, long length) throws java.sql.SQLException {
        _rows.updateClob(columnLabel, reader, length);
    }

    public void updateClob(java.lang.String columnLabel, java.io.Reader reader) throws java.sql.SQLException {
        _rows.updateClob(columnLabel, reader);
    }

    public void updateClob(java.lang.String columnLabel, java.sql.Clob x) throws java.sql.SQLException {
        _rows.updateClob(columnLabel, x);
    }

    public void updateClob(int columnIndex, java.io.Reader reader, long length) throws java.sql.SQLException {
        _rows.updateClob(columnIndex, reader, length);
    }

    public void updateClob(int columnIndex, java.io.Reader reader) throws java.sql.SQLException {
        _rows.updateClob(columnIndex, reader);
    }

    public void updateClob(int columnIndex, java.sql.Clob x) throws java.sql.SQLException {
        _rows.updateClob(columnIndex, x);
    }

    /**
     * This class does not check a value against the column's declared type; any such check is made
     * by the row set.
     */
    public void updateDate(java.lang.String columnLabel, java.sql.Date x) throws java.sql.SQLException {
        _rows.updateDate(columnLabel, x);
    }

    public void updateDate(int columnIndex, java.sql.Date x) throws java.sql.SQLException {
        _rows.updateDate(columnIndex, x);
    }

    /**
     * The natural update for non-character columns, which the constructor declares DOUBLE.
     */
    public void updateDouble(java.lang.String columnLabel, double x) throws java.sql.SQLException {
        _rows.updateDouble(columnLabel, x);
    }

    public void updateDouble(int columnIndex, double x) throws java.sql.SQLException {
        _rows.updateDouble(columnIndex, x);
    }

    public void updateFloat(java.lang.String columnLabel, float x) throws java.sql.SQLException {
        _rows.updateFloat(columnLabel, x);
    }

    public void updateFloat(int columnIndex, float x) throws java.sql.SQLException {
        _rows.updateFloat(columnIndex, x);
    }

    public void updateInt(java.lang.String columnLabel, int x) throws java.sql.SQLException {
        _rows.updateInt(columnLabel, x);
    }

    public void updateInt(int columnIndex, int x) throws java.sql.SQLException {
        _rows.updateInt(columnIndex, x);
    }

    public void updateLong(java.lang.String columnLabel, long x) throws java.sql.SQLException {
        _rows.updateLong(columnLabel, x);
    }

    public void updateLong(int columnIndex, long x) throws java.sql.SQLException {
        _rows.updateLong(columnIndex, x);
    }

    public void updateNCharacterStream(java.lang.String columnLabel, java.io.Reader reader, long length) throws java.sql.SQLException {
        _rows.updateNCharacterStream(columnLabel, reader, length);
    }

    public void updateNCharacterStream(java.lang.String columnLabel, java.io.Reader reader) throws java.sql.SQLException {
        _rows.updateNCharacterStream(columnLabel, reader);
    }

    public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws java.sql.SQLException {
        _rows.updateNCharacterStream(columnIndex, x, length);
    }

    public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws java.sql.SQLException {
        _rows.updateNCharacterStream(columnIndex, x);
    }

    public void updateNClob(java.lang.String columnLabel, java.io.Reader reader, long length) throws java.sql.SQLException {
        _rows.updateNClob(columnLabel, reader, length);
    }

    public void updateNClob(java.lang.String columnLabel, java.io.Reader reader) throws java.sql.SQLException {
        _rows.updateNClob(columnLabel, reader);
    }

    public void updateNClob(java.lang.String columnLabel, java.sql.NClob nClob) throws java.sql.SQLException {
        _rows.updateNClob(columnLabel, nClob);
    }

    public void updateNClob(int columnIndex, java.io.Reader reader, long length) throws java.sql.SQLException {
        _rows.updateNClob(columnIndex, reader, length);
    }

    public void updateNClob(int columnIndex, java.io.Reader reader) throws java.sql.SQLException {
        _rows.updateNClob(columnIndex, reader);
    }

    public void updateNClob(int columnIndex, java.sql.NClob nClob) throws java.sql.SQLException {
        _rows.updateNClob(columnIndex, nClob);
    }

    public void updateNString(java.lang.String columnLabel, java.lang.String nString) throws java.sql.SQLException {
        _rows.updateNString(columnLabel, nString);
    }

    public void updateNString(int columnIndex, java.lang.String nString) throws java.sql.SQLException {
        _rows.updateNString(columnIndex, nString);
    }

    /**
     * Sets SQL NULL, which the nullable columns declared in the constructor permit.
     */
    public void updateNull(java.lang.String columnLabel) throws java.sql.SQLException {
        _rows.updateNull(columnLabel);
    }

    public void updateNull(int columnIndex) throws java.sql.SQLException {
        _rows.updateNull(columnIndex);
    }

    public void updateObject(java.lang.String columnLabel, java.lang.Object x, int scaleOrLength) throws java.sql.SQLException {
        _rows.updateObject(columnLabel, x, scaleOrLength);
    }

    public void updateObject(java.lang.String columnLabel, java.lang.Object x, java.sql.SQLType targetSqlType, int scaleOrLength) throws java.sql.SQLException {
        _rows.updateObject(columnLabel, x, targetSqlType, scaleOrLength);
    }

    public void updateObject(java.lang.String columnLabel, java.lang.Object x, java.sql.SQLType targetSqlType) throws java.sql.SQLException {
        _rows.updateObject(columnLabel, x, targetSqlType);
    }

    public void updateObject(java.lang.String columnLabel, java.lang.Object x) throws java.sql.SQLException {
        _rows.updateObject(columnLabel, x);
    }

    /**
     * The scale or length is passed unchanged to the row set.
     */
    public void updateObject(int columnIndex, java.lang.Object x, int scaleOrLength) throws java.sql.SQLException {
        _rows.updateObject(columnIndex, x, scaleOrLength);
    }

    public void updateObject(int columnIndex, java.lang.Object x, java.sql.SQLType targetSqlType, int scaleOrLength) throws java.sql.SQLException {
        _rows.updateObject(columnIndex, x, targetSqlType, scaleOrLength);
    }

    public void updateObject(int columnIndex, java.lang.Object x, java.sql.SQLType targetSqlType) throws java.sql.SQLException {
        _rows.updateObject(columnIndex, x, targetSqlType);
    }

    /**
     * The same call the constructor uses to load each embedded value.
     */
    public void updateObject(int columnIndex, java.lang.Object x) throws java.sql.SQLException {
        _rows.updateObject(columnIndex, x);
    }

    public void updateRef(java.lang.String columnLabel, java.sql.Ref x) throws java.sql.SQLException {
        _rows.updateRef(columnLabel, x);
    }

    public void updateRef(int columnIndex, java.sql.Ref x) throws java.sql.SQLException {
        _rows.updateRef(columnIndex, x);
    }

    /**
     * Applies the current row's updates to the cached copy; per JDBC it cannot be called on the
     * insert row.
     */
    public void updateRow() throws java.sql.SQLException {
        _rows.updateRow();
    }

    public void updateRowId(java.lang.String columnLabel, java.sql.RowId x) throws java.sql.SQLException {
        _rows.updateRowId(columnLabel, x);
    }

    public void updateRowId(int columnIndex, java.sql.RowId x) throws java.sql.SQLException {
        _rows.updateRowId(columnIndex, x);
    }

    public void updateSQLXML(java.lang.String columnLabel, java.sql.SQLXML xmlObject) throws java.sql.SQLException {
        _rows.updateSQLXML(columnLabel, xmlObject);
    }

    public void updateSQLXML(int columnIndex, java.sql.SQLXML xmlObject) throws java.sql.SQLException {
        _rows.updateSQLXML(columnIndex, xmlObject);
    }

    public void updateShort(java.lang.String columnLabel, short x) throws java.sql.SQLException {
        _rows.updateShort(columnLabel, x);
    }

    public void updateShort(int columnIndex, short x) throws java.sql.SQLException {
        _rows.updateShort(columnIndex, x);
    }

    public void updateString(java.lang.String columnLabel, java.lang.String x) throws java.sql.SQLException {
        _rows.updateString(columnLabel, x);
    }

    public void updateString(int columnIndex, java.lang.String x) throws java.sql.SQLException {
        _rows.updateString(columnIndex, x);
    }

    public void updateTime(java.lang.String columnLabel, java.sql.Time x) throws java.sql.SQLException {
        _rows.updateTime(columnLabel, x);
    }

    public void updateTime(int columnIndex, java.sql.Time x) throws java.sql.SQLException {
        _rows.updateTime(columnIndex, x);
    }

    public void updateTimestamp(java.lang.String columnLabel, java.sql.Timestamp x) throws java.sql.SQLException {
        _rows.updateTimestamp(columnLabel, x);
    }

    public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws java.sql.SQLException {
        _rows.updateTimestamp(columnIndex, x);
    }

    /**
     * True when the last read returned SQL NULL, as happens for null embedded values and for the
     * padded columns of short rows.
     */
    public boolean wasNull() throws java.sql.SQLException {
        return _rows.wasNull();
    }

}
