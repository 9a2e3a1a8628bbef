/*
 * Wraps the current axis set in an MDX FILTER whose condition DataBasedFilter builds from the
 * step's left expressions, its operator and the first right-hand value.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;

/**
 * A data-based filter of the tuples of an axis: FILTER({axis set}, (tuple) op value).
 */
public class BusinessQueryFilterDataBased {

    protected BusinessQueryFilterDataBased() {
    }

    public static String getMDXExpression(DataSelection dataSelection, String currentExpression,
            BusinessQueryDataBasedFilter step, OLAPValues olapValues) throws GenerationException {
        // Unlike the item-level filter, this method writes the whole FILTER call itself, braces
        // and closing parenthesis included.
        return "FILTER({" + currentExpression + "}, "
                + DataBasedFilter.buildCondition(dataSelection, step.getLeftExpression(), step.getOperator(),
                        step.getRightExpression(), olapValues) + ")";
    }
}
