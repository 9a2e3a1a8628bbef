package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;
import com.ralnoro.iquery.util.Logger;

/**
 * The parallel periods of a date member, for the original step manager.
 */
public class TimeNParallelPeriodsFilter extends com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNParallelPeriodsFilter {

    protected TimeNParallelPeriodsFilter() {
    }

    /**
     * The step's MDX; null, with the error logged, when it can't be generated: the original
     * step manager then keeps the expression it has.
     */
    public static String getMDXExpression(DataItemTimeNParallelPeriodsFilter step) {
        try {
            // The one-argument form is this method, so passing null OLAPValues is what reaches the
            // inherited two-argument version.
            return getMDXExpression(step, null);
        }
        catch (GenerationException e) {
            // The error is logged under this class, and returning null lets the current expression
            // stand.
            Logger.error(e.getLocalizedMessage(), TimeNParallelPeriodsFilter.class);
            return null;
        }
    }
}
