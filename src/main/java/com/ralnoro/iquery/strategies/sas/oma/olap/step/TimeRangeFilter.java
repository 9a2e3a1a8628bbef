package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.util.Logger;

/**
 * A range of periods, for the original step manager.
 */
public class TimeRangeFilter extends com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeRangeFilter {

    protected TimeRangeFilter() {
    }

    /**
     * The step's MDX; null, with the error logged, when it can't be generated: the original
     * step manager then keeps the expression it has.
     */
    public static String getMDXExpression(DataItemTimeRangeFilter step) {
        try {
            // The one-argument form is this method; the null OLAPValues selects the inherited
            // version.
            return getMDXExpression(step, null);
        }
        catch (GenerationException e) {
            // The error is logged under this class, and null keeps the current expression.
            Logger.error(e.getLocalizedMessage(), TimeRangeFilter.class);
            return null;
        }
    }
}
