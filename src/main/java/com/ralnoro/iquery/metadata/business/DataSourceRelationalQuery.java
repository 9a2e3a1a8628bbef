package com.ralnoro.iquery.metadata.business;

/**
 * The result of a business query used as a table of another query.
 */
public interface DataSourceRelationalQuery extends DataSourceTable {

    /**
     * The business query whose result this data source reads as a table.
     */
    BusinessQuery getBusinessQuery();
}
