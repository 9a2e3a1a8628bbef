package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

/**
 * A date relative to the day the query runs, such as today, yesterday, or the first day of last
 * month.
 */
public class RelativeDateValueExpression extends AbstractRelativeTimeValueExpression {

    /** The day the query runs. */
    public static final RelativeDateValueExpression TODAY = new RelativeDateValueExpression();

    /** The day after the day the query runs. */
    public static final RelativeDateValueExpression TOMORROW =
        new RelativeDateValueExpression(TODAY, TimeShiftUnit.DAY, TimeShiftDirection.NEXT, 1, TimeShiftAlignment.NONE);

    /** The day before the day the query runs. */
    public static final RelativeDateValueExpression YESTERDAY =
        new RelativeDateValueExpression(TODAY, TimeShiftUnit.DAY, TimeShiftDirection.PREVIOUS, 1, TimeShiftAlignment.NONE);

    /**
     * TODAY is built by this constructor.
     */
    public RelativeDateValueExpression() {
    }

    public RelativeDateValueExpression(ExpressionInterface shiftingFrom, TimeShiftUnit unit,
            TimeShiftDirection direction, int multiplier, TimeShiftAlignment alignment) {
        super(shiftingFrom, unit, direction, multiplier, alignment);
    }

    /**
     * Fixed for this class; the type does not depend on the shift or its operands.
     */
    public int getExpressionType() {
        return 4;
    }

    protected String getCurrentValueFunction() {
        return "TODAY()";
    }

    protected String getInterval(TimeShiftUnit unit) {
        // Units shorter than a day have no date interval, so they fall back to the timestamp one.
        // For example, HOUR gives "HOUR", and DAY gives "DAY" rather than "DTDAY".
        return unit.getDateInterval() != null ? unit.getDateInterval() : unit.getTimestampInterval();
    }

    protected String getDefinitionElementName() {
        return "RelativeDateValueExpr";
    }
}
