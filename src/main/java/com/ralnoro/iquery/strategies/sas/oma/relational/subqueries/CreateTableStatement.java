/*
 * Writes the CREATE TABLE ... AS prefix that is placed in front of a query's SELECT. The table
 * name must be set before prepareSQL runs.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

/**
 * Starts a query that stores its rows in a table: "CREATE TABLE name AS".
 */
public class CreateTableStatement extends SQLComponentAbstract {

    private String _createTableName;
    /**
     * Starting as "" means writeSQL called before prepareSQL adds nothing to the query.
     */
    private String _sql = "";

    public void setCreateTableName(String createTableName) {
        _createTableName = createTableName;
    }

    public String getCreateTableName() {
        return _createTableName;
    }

    public void prepareSQL() throws GenerationException {
        // The name is used exactly as set. The trailing newline puts the query that follows on its
        // own line.
        _sql = "CREATE TABLE " + _createTableName + " AS\n";
    }

    public String writeSQL() {
        return _sql;
    }
}
