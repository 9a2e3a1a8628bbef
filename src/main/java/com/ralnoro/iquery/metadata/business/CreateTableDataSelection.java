package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.physical.RelationalSchema;

/**
 * A data selection whose result is written to a table.
 */
public interface CreateTableDataSelection extends DataSelection {

    /**
     * The selection whose result is written to the table.
     */
    DataSelection getDataSelection();

    String getName();

    /**
     * The schema in which the table is created.
     */
    RelationalSchema getRelationalSchemaForCreation();
}
