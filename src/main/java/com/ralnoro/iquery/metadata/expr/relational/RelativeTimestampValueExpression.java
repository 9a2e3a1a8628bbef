package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

/**
 * A timestamp relative to the moment the query runs, such as now, or the beginning of the
 * current hour.
 */
public class RelativeTimestampValueExpression extends AbstractRelativeTimeValueExpression {

    /** The moment the query runs. */
    public static final RelativeTimestampValueExpression DATETIME = new RelativeTimestampValueExpression();

    /**
     * DATETIME is built by this constructor.
     */
    public RelativeTimestampValueExpression() {
    }

    public RelativeTimestampValueExpression(ExpressionInterface shiftingFrom, TimeShiftUnit unit,
            TimeShiftDirection direction, int multiplier, TimeShiftAlignment alignment) {
        super(shiftingFrom, unit, direction, multiplier, alignment);
    }

    /**
     * Fixed for this class; the type does not depend on the shift or its operands.
     */
    public int getExpressionType() {
        return 6;
    }

    protected String getCurrentValueFunction() {
        return "DATETIME()";
    }

    protected String getInterval(TimeShiftUnit unit) {
        // Always the timestamp interval, so DAY gives "DTDAY". Every unit has one, so this is
        // never null.
        return unit.getTimestampInterval();
    }

    protected String getDefinitionElementName() {
        return "RelativeTimestampValueExpr";
    }
}
