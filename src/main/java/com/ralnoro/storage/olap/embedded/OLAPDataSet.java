/*
 * Wraps an in-memory ResultSet behind the data-set interface. Cell and metadata reads pass
 * straight to it, and so do writes, as long as the set is open and not read-only. Running a query
 * only stores the statement and checks that the set is still open; the held result never changes.
 * Cube name, context type, connection, locale, tuning and database metadata are plain stored
 * values with no effect on the result. After close, every cell or metadata read, every write and
 * every query run throws, and no call reopens the set.
 */
package com.ralnoro.storage.olap.embedded;

import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PerformanceTuning;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;

import java.util.Locale;

/**
 * An OLAP data set over a result held in memory. It has no server: running a query keeps the
 * result it holds, and its metadata is the one it was given, if any.
 */
public class OLAPDataSet implements OLAPDataSetInterface {

    private ResultSet resultSet;
    private String cubeName;
    private int contextType;
    private Object connection;
    private String queryStatement;
    /**
     * Starts as the JVM's default locale until setLocale is called.
     */
    private Locale locale = Locale.getDefault();
    private boolean readOnly;
    private PerformanceTuning performanceTuning;
    private MetadataInterface databaseMetadata;
    private boolean closed;

    public OLAPDataSet(ResultSet resultSet) {
        // A null result set is replaced by an empty one, so every delegating call can skip null
        // checks. An empty one has no axes and no cells, so its cell count is max(1, 0) = 1.
        this.resultSet = resultSet == null ? new ResultSet() : resultSet;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public String getCubeName() {
        return cubeName;
    }

    public void setCubeName(String cubeName) {
        this.cubeName = cubeName;
    }

    public int getContextType() {
        return contextType;
    }

    public void setContextType(int contextType) {
        this.contextType = contextType;
    }

    public Object getConnection() {
        return connection;
    }

    public void setConnection(Object connection) {
        this.connection = connection;
    }

    /**
     * The statement is stored before executeQuery checks that the set is open, so on a closed set
     * the statement still changes before the exception is thrown.
     */
    public void executeQuery(String queryString) throws OLAPException {
        setQueryStatement(queryString);
        executeQuery();
    }

    /** Keeps the held result: the data set has no server to run the statement on. */
    public void executeQuery() throws OLAPException {
        // A closed set throws here; otherwise nothing happens and the held result stays as it is.
        checkOpen();
    }

    public String getQueryStatement() {
        return queryStatement;
    }

    public void setQueryStatement(String queryStatement) {
        this.queryStatement = queryStatement;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        // This flag gates only setCells and setFormattedCells; reads are unaffected.
        this.readOnly = readOnly;
    }

    public ResultSetMetadataInterface getResultSetMetadata() throws OLAPException {
        checkOpen();
        return resultSet.getResultSetMetadata();
    }

    public long getCellCount() throws OLAPException {
        checkOpen();
        return resultSet.getCellCount();
    }

    public Object[] getCells(long startCell, long endCell) throws OLAPException {
        checkOpen();
        return resultSet.getCells(startCell, endCell);
    }

    public String[] getFormattedCells(long startCell, long endCell) throws OLAPException {
        checkOpen();
        return resultSet.getFormattedCells(startCell, endCell);
    }

    public void setCells(long startCell, long endCell, Object[] values) throws OLAPException {
        checkWritable();
        resultSet.setCells(startCell, endCell, values);
    }

    public void setFormattedCells(long startCell, long endCell, String[] values) throws OLAPException {
        checkWritable();
        resultSet.setFormattedCells(startCell, endCell, values);
    }

    public void close() {
        closed = true;
    }

    public PerformanceTuning getPerformanceTuning() {
        return performanceTuning;
    }

    public void setPerformanceTuning(PerformanceTuning performanceTuning) {
        this.performanceTuning = performanceTuning;
    }

    public MetadataInterface getDatabaseMetadata() {
        return databaseMetadata;
    }

    public void setDatabaseMetadata(MetadataInterface databaseMetadata) {
        this.databaseMetadata = databaseMetadata;
    }

    private void checkOpen() throws OLAPException {
        if (closed) {
            throw new OLAPException("The OLAP data set is closed.");
        }
    }

    /**
     * The open check runs first, so a set that is both closed and read-only reports that it is
     * closed.
     */
    private void checkWritable() throws OLAPException {
        checkOpen();
        if (readOnly) {
            throw new OLAPException("The OLAP data set is read-only.");
        }
    }
}
