package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;

/**
 * The periods from a start date member to an end date member: {start : end}.
 */
public class TimeRangeFilter {

    protected TimeRangeFilter() {
    }

    public static String getMDXExpression(DataItemTimeRangeFilter step, BusinessModel model)
            throws GenerationException {
        return build(step.getLevel(), step.getStartDateMember(), step.getEndDateMember());
    }

    public static String getMDXExpression(TimeRangeFilterExpression expression, BusinessModel model)
            throws GenerationException {
        return build(expression.getLevel(), expression.getStartDateMember(), expression.getEndDateMember());
    }

    /** An open bound (null) is the first or last period of the level. */
    static String build(String level, String startDateMember, String endDateMember) {
        // Only null opens a bound, so an empty string is used as it is. Example: no start, level
        // [T].[Month], end d gives {OPENINGPERIOD([T].[Month]) : d}.
        String start = startDateMember != null ? startDateMember : "OPENINGPERIOD(" + level + ")";
        String end = endDateMember != null ? endDateMember : "CLOSINGPERIOD(" + level + ")";
        return "{" + start + " : " + end + "}";
    }
}
