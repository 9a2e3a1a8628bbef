package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;

import java.util.Iterator;
import java.util.List;

/**
 * Visual totals of a ROLAP summary table: once rows are filtered out, the total
 * of each measure is recomputed as the sum of the rows of the given _type_ that
 * are left, and written into the grand total row (_type_=0).
 */
public class VisualTotalSubStep {

    private VisualTotalSubStep() {
    }

    /** Whether the totals are written back by an update (true) or by a merge; property IQ.rolap.visualTotalsViaMerge. */
    public static boolean isVisualTotalsViaUpdate() {
        // Only a property value of "true", in any case, selects the merge. An unset property means
        // update.
        return !Boolean.getBoolean("IQ.rolap.visualTotalsViaMerge");
    }

    public static void generate(StringBuffer vtCalcCode, StringBuffer vtUpdateCode, StringBuffer reasons,
            RolapDataSelectionProcessor dsProcessor, ROLAPBuilderInformation rolapInfo, String summaryTableName,
            int updateType, List measures, String vtTableName) throws GenerationException {
        // Nothing is written to the code buffers, so the caller's code stays unchanged.
        if (measures == null || measures.isEmpty()) {
            if (reasons != null) {
                reasons.append("\n *  no measure needs visual totals");
            }
            return;
        }
        StringBuffer sums = new StringBuffer();
        StringBuffer sets = new StringBuffer();
        for (Iterator it = measures.iterator(); it.hasNext();) {
            DataItem measure = (DataItem) it.next();
            String id = dsProcessor.generateIdentifier(measure.getResultSetID());
            // For measures A and B this builds "SUM(A) AS A, SUM(B) AS B". With no GROUP BY, the
            // visual total table has a single row.
            sums.append("SUM(").append(id).append(") AS ").append(id);
            if (isVisualTotalsViaUpdate()) {
                // Each measure in the grand total row takes the value from the one-row table, e.g.
                // "A = (SELECT vt.A FROM T vt)".
                sets.append(id).append(" = (SELECT vt.").append(id).append(" FROM ").append(vtTableName).append(" vt)");
            }
            else {
                sets.append(id);
            }
            if (it.hasNext()) {
                sums.append(", ");
                // SET needs a comma-separated list, while KEEP= takes names separated by spaces,
                // e.g. "A B".
                sets.append(isVisualTotalsViaUpdate() ? ", " : " ");
            }
            if (reasons != null) {
                reasons.append("\n *  ").append(measure.getResultSetID()).append(" : visual total from _type_=").append(updateType);
            }
        }
        vtCalcCode.append("\nPROC SQL;\n  CREATE TABLE ").append(vtTableName).append(" AS SELECT ").append(sums)
                  .append("\n  FROM ").append(summaryTableName).append(" WHERE _type_=").append(updateType)
                  .append(";\nQUIT;\n");
        if (isVisualTotalsViaUpdate()) {
            // Only the _type_=0 row changes. The visual total table is dropped once it has been
            // read.
            vtUpdateCode.append("\nPROC SQL;\n  UPDATE ").append(summaryTableName).append(" SET ").append(sets)
                        .append("\n  WHERE _type_=0;\n  DROP TABLE ").append(vtTableName).append(";\nQUIT;\n");
        }
        else {
            // the grand total row reads the visual totals over its own values
            vtUpdateCode.append("\nDATA ").append(summaryTableName).append(";\n  SET ").append(summaryTableName)
                        .append(";\n  IF _type_=0 THEN SET ").append(vtTableName).append("(KEEP=").append(sets)
                        .append(");\nRUN;\n");
        }
    }
}
