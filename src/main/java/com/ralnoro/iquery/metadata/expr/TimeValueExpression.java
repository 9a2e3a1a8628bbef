package com.ralnoro.iquery.metadata.expr;

import java.util.Calendar;
import java.util.Date;

/**
 * A constant time of day; its literal in code is 'hh:mm:ss't.
 */
public class TimeValueExpression extends AbstractTimeValueExpression {

    public TimeValueExpression() {
    }

    public TimeValueExpression(Date value) {
        super(value);
    }

    /** The same time of day on 1 January 1970, so that the date part plays no role. */
    public static Date newTimeOnlyValue(Date value) {
        Calendar from = Calendar.getInstance();
        from.setTime(value);
        Calendar to = Calendar.getInstance();
        // Clearing drops every field of the current instant, so only the fields set below make up
        // the result.
        to.clear();
        // The fields are read and set in the default time zone: 10:30:00 at UTC+1 gives 9:30 UTC,
        // or 34200000 ms.
        to.set(1970, Calendar.JANUARY, 1, from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE),
                from.get(Calendar.SECOND));
        to.set(Calendar.MILLISECOND, from.get(Calendar.MILLISECOND));
        return to.getTime();
    }

    public int getExpressionType() {
        return 5;
    }

    protected String getLiteralPattern() {
        return "HH:mm:ss";
    }

    protected String getLiteralSuffix() {
        return "t";
    }

    protected String getDefinitionElementName() {
        return "TimeValue";
    }
}
