package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.physical.Column;

/**
 * A column of a data source table: the physical column as the business model sees it.
 */
public interface QualifiedColumn extends BusinessModelObject, Column {

    /** The physical column. */
    Column getColumn();

    /**
     * The data source table that the column belongs to.
     */
    DataSourceTable getDataSource();
}
