package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;

/**
 * The periods parallel to a date member, n periods of a level back:
 * {PARALLELPERIOD(level, n, date)}.
 */
public class TimeNParallelPeriodsFilter {

    protected TimeNParallelPeriodsFilter() {
    }

    public static String getMDXExpression(DataItemTimeNParallelPeriodsFilter step, BusinessModel model)
            throws GenerationException {
        return build(step.getLevelName(), step.getnPeriods(), step.getDateMember());
    }

    public static String getMDXExpression(TimeFilterNParallelPeriodsExpression expression, BusinessModel model)
            throws GenerationException {
        return build(expression.getLevelName(), expression.getnPeriods(), expression.getDateMember());
    }

    static String build(String levelName, int nPeriods, String dateMember) {
        return "{PARALLELPERIOD(" + levelName + ", " + nPeriods + ", " + dateMember + ")}";
    }
}
