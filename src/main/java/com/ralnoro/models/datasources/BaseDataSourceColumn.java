package com.ralnoro.models.datasources;

/**
 * A column of a data source, filled in through its setters.
 */
public class BaseDataSourceColumn implements DataSourceColumnInterface {

    private DataSourceInterface dataSource;
    private String columnName;
    private String columnLabel;
    private int columnType;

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
        return columnLabel != null ? columnLabel : columnName;
    }

    public void setColumnLabel(String columnLabel) {
        this.columnLabel = columnLabel;
    }

    public int getColumnType() {
        return columnType;
    }

    public void setColumnType(int columnType) {
        this.columnType = columnType;
    }

    public String toString() {
        return getColumnLabel();
    }
}
