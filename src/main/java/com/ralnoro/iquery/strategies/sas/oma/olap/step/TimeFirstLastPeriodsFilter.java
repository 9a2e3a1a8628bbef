package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.util.Logger;

/**
 * The first or last periods of a time level, for the original step manager.
 */
public class TimeFirstLastPeriodsFilter extends com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeFirstLastPeriodsFilter {

    protected TimeFirstLastPeriodsFilter() {
    }

    /**
     * The step's MDX; null, with the error logged, when it can't be generated: the original
     * step manager then keeps the expression it has.
     */
    public static String getMDXExpression(DataItemTimeFirstLastPeriodsFilter step) {
        try {
            // The one-argument form is this method, so the null OLAPValues is what sends the call
            // to the inherited two-argument version.
            return getMDXExpression(step, null);
        }
        catch (GenerationException e) {
            // The error is logged under this class, and returning null lets the current expression
            // stand.
            Logger.error(e.getLocalizedMessage(), TimeFirstLastPeriodsFilter.class);
            return null;
        }
    }
}
