package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;

/**
 * n periods from or to a date member, for the original step manager.
 */
public class TimeNPeriodsFilter extends com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNPeriodsFilter {

    protected TimeNPeriodsFilter() {
    }

    public static String getMDXExpression(DataItemTimeNPeriodsFilter step) throws GenerationException {
        return getMDXExpression(step, null);
    }
}
