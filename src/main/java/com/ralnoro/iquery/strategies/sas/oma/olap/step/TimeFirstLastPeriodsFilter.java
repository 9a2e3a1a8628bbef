package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;

/**
 * The first or last periods of a time level, for the original step manager.
 */
public class TimeFirstLastPeriodsFilter extends com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeFirstLastPeriodsFilter {

    protected TimeFirstLastPeriodsFilter() {
    }

    public static String getMDXExpression(DataItemTimeFirstLastPeriodsFilter step) throws GenerationException {
        return getMDXExpression(step, null);
    }
}
