package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFromColumn;

/**
 * The detail column of a counted measure (COUNT, N, FREQ) in the ROLAP derived
 * table: 1 for each row that counts and 0 otherwise, so that summing the column
 * gives the count.
 */
public class SQLSASCASEColumn extends SQLSASFromColumn {

    public void prepareSQL() throws GenerationException {
        DataItem item = getItem();
        StringBuffer sql = new StringBuffer();
        Function function = item.getAggregationType();
        // FREQ counts every row, so the column is 1. Other counts skip missing values: values 5,
        // missing and 7 give 1, 0 and 1, which sum to 2.
        if (function != null && FunctionNameID.FREQ.equals(function.getFunctionNameID())) {
            sql.append("1");
        }
        else {
            sql.append("CASE WHEN ").append(_generateExpressionSQL(item.getExpression(), EXP_GEN_DECLARATION_SHORT))
               .append(" IS MISSING THEN 0 ELSE 1 END");
        }
        createColumnSuffix(sql, item, item.getResultSetID());
        setStrColumn(sql.toString() + " ");
    }
}
