package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;

/**
 * Security for the tables a query reads: whether a table or column may be read by the
 * session's user, and the filter to apply to a table's rows.
 */
public interface DataSecurityInterface {

    /**
     * Whether table security is to be honoured for this table.
     */
    boolean isHonorTableSecurityEnabled(DataSourceTable dataSourceTable) throws MetadataException;

    /**
     * Whether the session's user may read the table.
     */
    boolean isAccessible(DataSourceTable dataSourceTable) throws MetadataException;

    /**
     * Whether the session's user may read the column.
     */
    boolean isAccessible(QualifiedColumn qualifiedColumn) throws MetadataException;

    /** The condition that restricts the table's rows ("" for none). */
    String getFilter(DataSourceTable dataSourceTable) throws MetadataException;
}
