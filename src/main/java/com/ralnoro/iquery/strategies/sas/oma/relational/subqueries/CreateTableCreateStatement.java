package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

/**
 * Starts the query of a create-table data selection, which stores its rows in
 * the permanent table that the selection names (libref.name).
 */
public class CreateTableCreateStatement extends CreateTableStatement {

    /**
     * The name of the table the query's rows are stored in.
     */
    public CreateTableCreateStatement(String outputTableName) {
        setCreateTableName(outputTableName);
    }
}
