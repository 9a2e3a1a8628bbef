/*
 * Holds a column's data source, name, label and numeric type as mutable fields, filled by the full
 * constructor or by the setters. The label falls back to the name, and toString shows that same
 * fallback.
 */
package com.ralnoro.models.datasources;

/**
 * A column of a data source, filled in through its setters.
 */
public class BaseDataSourceColumn implements DataSourceColumnInterface {

    private DataSourceInterface dataSource;
    private String columnName;
    private String columnLabel;
    private long columnType;

    /**
     * Leaves every reference null and the type 0 until the setters run.
     */
    public BaseDataSourceColumn() {
    }

    public BaseDataSourceColumn(DataSourceInterface dataSource, String columnName, String columnLabel, long columnType) {
        this.dataSource = dataSource;
        this.columnName = columnName;
        this.columnLabel = columnLabel;
        this.columnType = columnType;
    }

    public DataSourceInterface getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSourceInterface dataSource) {
        this.dataSource = dataSource;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /** The label, else the name. */
    public String getColumnLabel() {
        // For example, name "AGE" with no label gives "AGE". A column with neither a label nor a
        // name returns null.
        return columnLabel != null ? columnLabel : columnName;
    }

    public void setColumnLabel(String columnLabel) {
        this.columnLabel = columnLabel;
    }

    public long getColumnType() {
        return columnType;
    }

    public void setColumnType(long columnType) {
        this.columnType = columnType;
    }

    public String toString() {
        // Returns null, not the text "null", when both the label and the name are null.
        return getColumnLabel();
    }
}
