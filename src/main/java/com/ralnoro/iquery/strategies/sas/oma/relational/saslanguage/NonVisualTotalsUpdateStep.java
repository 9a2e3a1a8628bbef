package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;

import java.util.Iterator;
import java.util.List;

/**
 * Replaces the values of total rows by the non-visual totals: each listed
 * variable of the totals table takes the value of the same variable in the
 * non-visual totals table, matched on the listed category variables (none for
 * grand totals).
 */
public class NonVisualTotalsUpdateStep {

    private NonVisualTotalsUpdateStep() {
    }

    /**
     * @param columnVarList the variables to update
     * @param categoryVarList the category variables that match rows, or null for one total row
     * @param nonVisualTotalsTableName the table holding the non-visual totals
     * @param totalsTableName the table to update
     * @param comment a comment written before the step
     */
    public static String generate(DataSelectionProcessorAbstract dsProcessor, List columnVarList,
            List categoryVarList, String nonVisualTotalsTableName, String totalsTableName, String comment)
            throws GenerationException {
        StringBuffer code = new StringBuffer();
        code.append("\n/* Non-visual totals update ").append(comment == null ? "" : comment).append(" */\n");
        code.append("proc sql;\n  update ").append(totalsTableName).append(" as tot\n  set ");
        StringBuffer match = new StringBuffer();
        if (categoryVarList != null) {
            for (Iterator it = categoryVarList.iterator(); it.hasNext();) {
                String cat = (String) it.next();
                // The first category opens with where and the rest follow with and. For example,
                // [region, year] gives " where nvt.region = tot.region and nvt.year = tot.year".
                // With null or none, no where is written and every total row takes the same value.
                match.append(match.length() == 0 ? " where " : " and ");
                match.append("nvt.").append(cat).append(" = tot.").append(cat);
            }
        }
        // Each variable gets its own correlated subquery, and the assignments are comma-separated.
        for (Iterator it = columnVarList.iterator(); it.hasNext();) {
            String var = (String) it.next();
            // For example, sales gives "sales = (select nvt.sales from T as nvt where ...)".
            code.append(var).append(" = (select nvt.").append(var).append(" from ")
                .append(nonVisualTotalsTableName).append(" as nvt").append(match).append(')');
            if (it.hasNext()) {
                code.append(",\n      ");
            }
        }
        code.append(";\nquit;\n");
        return code.toString();
    }
}
