package com.ralnoro.models;

import com.ralnoro.models.datasources.DataSourceInterface;

/**
 * An OLAP member named by its unique name, with its caption and the data source (cube or
 * information map) it comes from.
 */
public interface OLAPMemberNameInterface {

    String getUniqueName();

    String getCaption();

    DataSourceInterface getDataSource();

    /**
     * The data source can be given after the member has been made.
     */
    void setDataSource(DataSourceInterface dataSource);
}
