/*
 * Turns a parallel-period step or expression into a set of one member. The period count is signed
 * by the search direction before build runs. The step path passes no date member, so
 * PARALLELPERIOD takes its default member. The expression path passes its own date member, which
 * is left out when it is null or empty.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;

/**
 * The period parallel to a date member (the current member when the step names
 * none), n periods of a level back, or forward when searching forward:
 * {PARALLELPERIOD(level, n[, date])}.
 */
public class TimeNParallelPeriodsFilter {

    protected TimeNParallelPeriodsFilter() {
    }

    public static String getMDXExpression(DataItemTimeNParallelPeriodsFilter step, BusinessModel model)
            throws GenerationException {
        return build(step.getLevelName(), signed(step.getnPeriods(), step.getSearchDirection()), null);
    }

    public static String getMDXExpression(TimeFilterNParallelPeriodsExpression expression, BusinessModel model)
            throws GenerationException {
        return build(expression.getLevelName(),
                signed(expression.getnPeriods(), expression.getSearchDirection()), expression.getDateMember());
    }

    static int signed(int nPeriods, String searchDirection) {
        // PARALLELPERIOD counts a positive offset backward, so a forward search negates it. For
        // example, 2 forward becomes -2, and any other direction keeps 2.
        return TimeFirstLastPeriodsFilter.FORWARD.equalsIgnoreCase(searchDirection) ? -nPeriods : nPeriods;
    }

    static String build(String levelName, int nPeriods, String dateMember) {
        // For example, level [Time].[Year], 1 and no date member give
        // {PARALLELPERIOD([Time].[Year], 1)}.
        return "{PARALLELPERIOD(" + levelName + ", " + nPeriods
                + (dateMember == null || dateMember.length() == 0 ? "" : ", " + dateMember) + ")}";
    }
}
