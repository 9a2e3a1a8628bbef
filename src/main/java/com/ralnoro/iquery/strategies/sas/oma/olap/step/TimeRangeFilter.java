package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;

/**
 * A range of periods, for the original step manager.
 */
public class TimeRangeFilter extends com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeRangeFilter {

    protected TimeRangeFilter() {
    }

    public static String getMDXExpression(DataItemTimeRangeFilter step) throws GenerationException {
        return getMDXExpression(step, null);
    }
}
