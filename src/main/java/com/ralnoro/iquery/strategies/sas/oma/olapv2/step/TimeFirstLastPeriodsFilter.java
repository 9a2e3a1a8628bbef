/*
 * Both entry points, one for a filter step and one for a time filter expression, read the level
 * name, the period count and the search direction, and pass them to the same build method.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;

/**
 * The first (search forward) or last n periods of a time level:
 * HEAD or TAIL of the level's members.
 */
public class TimeFirstLastPeriodsFilter {

    /**
     * Compared without regard to case. TimeNParallelPeriodsFilter and TimeNPeriodsFilter also read
     * this constant.
     */
    public static final String FORWARD = "FORWARD";

    protected TimeFirstLastPeriodsFilter() {
    }

    public static String getMDXExpression(DataItemTimeFirstLastPeriodsFilter step, BusinessModel model)
            throws GenerationException {
        return build(step.getLevelName(), step.getnPeriods(), step.getSearchDirection());
    }

    public static String getMDXExpression(TimeFilterFirstLastPeriodsExpression expression, BusinessModel model)
            throws GenerationException {
        return build(expression.getLevelName(), expression.getnPeriods(), expression.getSearchDirection());
    }

    static String build(String levelName, int nPeriods, String searchDirection) {
        // Any direction other than FORWARD, including null, gives TAIL, the last periods.
        String function = FORWARD.equalsIgnoreCase(searchDirection) ? "HEAD" : "TAIL";
        // For example, level [Time].[Month], 3 periods and direction "forward" give
        // HEAD({[Time].[Month].MEMBERS}, 3).
        return function + "({" + levelName + ".MEMBERS}, " + nPeriods + ")";
    }
}
