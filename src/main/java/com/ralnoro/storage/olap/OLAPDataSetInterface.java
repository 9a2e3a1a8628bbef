package com.ralnoro.storage.olap;

import java.util.Locale;

/**
 * An OLAP data set: the result of a query on a cube, as axes of tuples and the cells at
 * their crossings. Cells are numbered with the column axis varying fastest.
 */
public interface OLAPDataSetInterface {

    public String getCubeName() throws OLAPException;

    public int getContextType() throws OLAPException;

    public void setContextType(int contextType) throws OLAPException;

    public Object getConnection() throws OLAPException;

    public void setConnection(Object connection) throws OLAPException;

    public void executeQuery(String queryString) throws OLAPException;

    public void executeQuery() throws OLAPException;

    public String getQueryStatement() throws OLAPException;

    public void setQueryStatement(String queryStatement) throws OLAPException;

    public Locale getLocale() throws OLAPException;

    public void setLocale(Locale locale) throws OLAPException;

    public boolean isReadOnly() throws OLAPException;

    public void setReadOnly(boolean readOnly) throws OLAPException;

    public ResultSetMetadataInterface getResultSetMetadata() throws OLAPException;

    /**
     * The count is a long because it is the product of the axes' tuple counts. For example, 50,000
     * rows by 50,000 columns is 2.5 billion cells, which is past the int range.
     */
    public long getCellCount() throws OLAPException;

    /** @return the cells from startCell to endCell, both included; -1 as end reads to the last. */
    public Object[] getCells(long startCell, long endCell) throws OLAPException;

    /**
     * The column axis varies fastest. With 4 columns, cell 9 is row 2, column 1 (both counted from
     * 0), and each row is a run of 4 consecutive cells.
     */
    public String[] getFormattedCells(long startCell, long endCell) throws OLAPException;

    public void setCells(long startCell, long endCell, Object[] values) throws OLAPException;

    public void setFormattedCells(long startCell, long endCell, String[] values) throws OLAPException;

    public void close() throws OLAPException;

    public PerformanceTuning getPerformanceTuning() throws OLAPException;

    public void setPerformanceTuning(PerformanceTuning performanceTuning) throws OLAPException;

    public MetadataInterface getDatabaseMetadata() throws OLAPException;
}
