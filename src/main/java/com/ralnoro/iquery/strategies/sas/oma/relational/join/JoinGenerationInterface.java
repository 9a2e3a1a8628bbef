package com.ralnoro.iquery.strategies.sas.oma.relational.join;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;

import java.util.List;

/**
 * Works out the join path of a data selection (its joins, or its lone tables)
 * and the correlated table name that each table is known by in the SQL.
 */
public interface JoinGenerationInterface {

    /**
     * Must be set before generateJoinPath, which builds the path of this selection and correlates
     * the tables it finds there.
     */
    void setDataSelection(DataSelection dataSelection);

    /**
     * The join path: Join objects, or the DataSourceTables of a selection whose tables are not
     * joined.
     */
    List generateJoinPath() throws MetadataException, GenerationException;

    /** The correlated name of a table, given the first time it is asked for. */
    String getCorrelatedTableName(Object table);

    /** Lets a table (such as a filtered subquery) stand under another table's correlated name. */
    void addDuplicateCorrelatedTable(Object table, String correlatedName);
}
