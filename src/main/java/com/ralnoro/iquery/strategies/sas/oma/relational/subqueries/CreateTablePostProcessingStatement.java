/*
 * Writes a PROC DATASETS step that sets the label of the created table to the selection's label,
 * in the selection's library.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;

/**
 * Gives the table that a create-table data selection created the selection's
 * label.
 */
public class CreateTablePostProcessingStatement extends CreateTableStatementSupport {

    public void prepareSQL() throws GenerationException {
        String label = getCreateTableDataSelection().getLabel();
        // With no label there is nothing to set, so the step writes no code.
        if (label == null) {
            _sql = "";
            return;
        }
        // The label is written as a quoted literal, and NOLIST keeps the library listing out of
        // the output.
        _sql = "PROC DATASETS LIBRARY=" + getLibref() + " NOLIST;\n"
             + "  MODIFY " + getCreateTableDataSelection().getName()
             + " (LABEL=" + GenerationUtil.generateQuotedLiteral(label) + ");\n"
             + "RUN; QUIT;\n";
    }
}
