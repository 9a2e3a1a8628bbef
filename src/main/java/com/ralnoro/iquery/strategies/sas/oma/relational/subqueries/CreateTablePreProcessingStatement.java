package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;

/**
 * Deletes the target table of a create-table data selection, if it exists,
 * before the query creates it again.
 */
public class CreateTablePreProcessingStatement extends CreateTableStatementSupport {

    public void prepareSQL() throws GenerationException {
        // NOWARN keeps the delete quiet when the table does not exist yet, e.g. on the first run.
        _sql = "PROC DATASETS LIBRARY=" + getLibref() + " NOLIST NOWARN;\n"
             + "  DELETE " + getCreateTableDataSelection().getName() + ";\n"
             + "RUN; QUIT;\n";
    }
}
