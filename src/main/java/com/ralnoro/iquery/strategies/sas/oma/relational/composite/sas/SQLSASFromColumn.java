package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLColumnAbstract;
import com.ralnoro.iquery.strategies.sas.oma.sff.FFGeneration;

/**
 * A column of the select list of a PROC SQL query: the declaration of a data
 * item ("expression AS rsid LABEL=... FORMAT=..."). A forced-formatting item is
 * selected as its formatted value.
 */
public class SQLSASFromColumn extends SQLColumnAbstract {

    /**
     * A forced-formatting item is selected as PUT(value, format). This happens only when
     * applyPUTFunction would not already wrap it, so the value is never wrapped twice.
     */
    public void applyAnalysisFunction(DataItem dataItem, StringBuffer sql) throws GenerationException {
        // Without a data selection, the column is left as it is.
        if (_dataSelection != null && FFGeneration.isForcedFormattingItem(dataItem, _dataSelection)
                && !isPUTFunctionApplicable(dataItem)) {
            String put = GenerationUtil.generatePut(dataItem.getBusinessModel(), sql.toString(),
                    GenerationUtil.generateFormatOrNull(dataItem));
            sql.setLength(0);
            sql.append(put);
        }
    }
}
