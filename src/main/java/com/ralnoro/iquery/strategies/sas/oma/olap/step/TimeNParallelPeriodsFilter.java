package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;

/**
 * The parallel periods of a date member, for the original step manager.
 */
public class TimeNParallelPeriodsFilter extends com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNParallelPeriodsFilter {

    protected TimeNParallelPeriodsFilter() {
    }

    public static String getMDXExpression(DataItemTimeNParallelPeriodsFilter step) throws GenerationException {
        return getMDXExpression(step, null);
    }
}
