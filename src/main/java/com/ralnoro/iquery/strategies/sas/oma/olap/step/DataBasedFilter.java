package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;

/**
 * The condition of a data-based filter step, for the original step manager (measures by their unique names).
 */
public class DataBasedFilter extends com.ralnoro.iquery.strategies.sas.oma.olapv2.step.DataBasedFilter {

    /**
     * Protected, so only subclasses and this package make one; the condition itself is built by
     * the olapv2 class.
     */
    protected DataBasedFilter() {
    }

    public static String getMDXExpression(DataSelection dataSelection, String filterExpression,
            DataItemDataBasedFilter step) throws GenerationException {
        // With no OLAPValues, the core-expression branch of the tuple builder is skipped. Criteria
        // go in as their text, as measure unique names, or by String.valueOf.
        return getMDXExpression(dataSelection, filterExpression, step, null);
    }
}
