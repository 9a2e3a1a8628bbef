package com.ralnoro.models.datasources;

/**
 * Where values come from: a type (1 table, 2 cube, 4 relational information map, 8 OLAP
 * information map) and its location (a path or URL).
 */
public interface DataSourceInterface {

    /**
     * Compared together with the location by BaseDataSource.equals().
     */
    long getDataSourceType();

    String getDataSourceLocation();
}
