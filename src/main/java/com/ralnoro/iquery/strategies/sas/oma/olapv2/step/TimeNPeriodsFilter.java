/*
 * Both entry points, one for a step and one for an expression, pass the date member, the count and
 * the direction to build. Build returns a range of n members that starts or ends at the date
 * member.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;

/**
 * n periods starting (search forward) or ending at a date member:
 * {date : date.LEAD(n-1)} or {date.LAG(n-1) : date}.
 */
public class TimeNPeriodsFilter {

    protected TimeNPeriodsFilter() {
    }

    public static String getMDXExpression(DataItemTimeNPeriodsFilter step, BusinessModel model)
            throws GenerationException {
        return build(step.getDateMember(), step.getnPeriods(), step.getSearchDirection());
    }

    public static String getMDXExpression(TimeFilterNPeriodsExpression expression, BusinessModel model)
            throws GenerationException {
        return build(expression.getDateMember(), expression.getnPeriods(), expression.getSearchDirection());
    }

    static String build(String dateMember, int nPeriods, String searchDirection) {
        // The date member counts as one of the n periods, so the offset is n-1. A count of 0 or
        // less is clamped to 0, which leaves only the date member.
        int offset = Math.max(nPeriods - 1, 0);
        if (TimeFirstLastPeriodsFilter.FORWARD.equalsIgnoreCase(searchDirection)) {
            // For example, date member D, 3 periods and a forward search give {D : D.LEAD(2)}.
            return "{" + dateMember + " : " + dateMember + ".LEAD(" + offset + ")}";
        }
        // Any other direction, including null, counts backward: D with 3 periods gives {D.LAG(2) :
        // D}.
        return "{" + dateMember + ".LAG(" + offset + ") : " + dateMember + "}";
    }
}
