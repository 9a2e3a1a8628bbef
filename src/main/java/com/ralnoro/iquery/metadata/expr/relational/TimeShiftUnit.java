package com.ralnoro.iquery.metadata.expr.relational;

/**
 * The unit by which a relative date or timestamp is shifted. Each unit knows the server's interval
 * that shifts a date and the one that shifts a timestamp.
 */
public final class TimeShiftUnit {

    /**
     * Units shorter than a day have a null date interval, so only timestamps shift by them
     * directly.
     */
    public static final TimeShiftUnit SECOND = new TimeShiftUnit("second", null, "SECOND");
    public static final TimeShiftUnit MINUTE = new TimeShiftUnit("minute", null, "MINUTE");
    public static final TimeShiftUnit HOUR = new TimeShiftUnit("hour", null, "HOUR");
    /**
     * From a day up, each unit has a date interval and a "DT" form for timestamps.
     */
    public static final TimeShiftUnit DAY = new TimeShiftUnit("day", "DAY", "DTDAY");
    public static final TimeShiftUnit WEEK = new TimeShiftUnit("week", "WEEK", "DTWEEK");
    public static final TimeShiftUnit MONTH = new TimeShiftUnit("month", "MONTH", "DTMONTH");
    public static final TimeShiftUnit QUARTER = new TimeShiftUnit("quarter", "QTR", "DTQTR");
    public static final TimeShiftUnit YEAR = new TimeShiftUnit("year", "YEAR", "DTYEAR");

    /**
     * fromPersistentForm searches only this array. A new constant must be added here too, or it
     * cannot be read back.
     */
    private static final TimeShiftUnit[] ALL = { SECOND, MINUTE, HOUR, DAY, WEEK, MONTH, QUARTER, YEAR };

    private final String _name;
    private final String _dateInterval;
    private final String _timestampInterval;

    private TimeShiftUnit(String name, String dateInterval, String timestampInterval) {
        _name = name;
        _dateInterval = dateInterval;
        _timestampInterval = timestampInterval;
    }

    /** The server's interval for shifting a date (null for units shorter than a day). */
    public String getDateInterval() {
        return _dateInterval;
    }

    /** The server's interval for shifting a timestamp. */
    public String getTimestampInterval() {
        return _timestampInterval;
    }

    public String getPersistentForm() {
        return _name;
    }

    public static TimeShiftUnit fromPersistentForm(String name) {
        for (int i = 0; i < ALL.length; i++) {
            // Case is ignored and the first match wins. Null or unknown text returns null.
            if (ALL[i]._name.equalsIgnoreCase(name)) return ALL[i];
        }
        return null;
    }

    public String toString() {
        return _name;
    }
}
