package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Table;

/**
 * A relational table used as a data source; as a table, its columns are QualifiedColumns.
 */
public interface DataSourceTable extends DataSource, Table {

    /**
     * The access path by which the table's relational data is reached.
     */
    AccessPathToRelationalData getAccessPath();

    /** The physical table. */
    Table getTable();
}
