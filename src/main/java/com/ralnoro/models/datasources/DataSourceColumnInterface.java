package com.ralnoro.models.datasources;

/**
 * A column of a data source: its name, label and type.
 */
public interface DataSourceColumnInterface {

    /**
     * The data source that the column belongs to.
     */
    DataSourceInterface getDataSource();

    String getColumnName();

    String getColumnLabel();

    long getColumnType();
}
