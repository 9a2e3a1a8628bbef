package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;
import com.ralnoro.iquery.util.Logger;

/**
 * n periods from or to a date member, for the original step manager.
 */
public class TimeNPeriodsFilter extends com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNPeriodsFilter {

    protected TimeNPeriodsFilter() {
    }

    /**
     * The step's MDX; null, with the error logged, when it can't be generated: the original
     * step manager then keeps the expression it has.
     */
    public static String getMDXExpression(DataItemTimeNPeriodsFilter step) {
        try {
            // The one-argument form is this method; the null OLAPValues sends the call to the
            // inherited version.
            return getMDXExpression(step, null);
        }
        catch (GenerationException e) {
            // The error is logged under this class, and returning null leaves the current
            // expression in place.
            Logger.error(e.getLocalizedMessage(), TimeNPeriodsFilter.class);
            return null;
        }
    }
}
