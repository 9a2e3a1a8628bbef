package com.ralnoro.dataselectors.filters.timebased;

/**
 * The conditions of a relative time filter: a range of two relative dates, the year or month
 * to date, or the last or next N periods.
 */
public final class TimeCondition {

    /**
     * The constructor is private, so these five are the only instances and == compares conditions.
     */
    public static final TimeCondition CONDITION_RANGE = new TimeCondition("RANGE", 2);
    public static final TimeCondition CONDITION_YEAR_TO_DATE = new TimeCondition("YEAR_TO_DATE", 0);
    public static final TimeCondition CONDITION_MONTH_TO_DATE = new TimeCondition("MONTH_TO_DATE", 0);
    public static final TimeCondition CONDITION_LAST_N_PERIODS = new TimeCondition("LAST_N_PERIODS", 1);
    public static final TimeCondition CONDITION_NEXT_N_PERIODS = new TimeCondition("NEXT_N_PERIODS", 1);

    private final String name;
    private final int argumentCount;

    /**
     * The argument count is 2 for the two dates of a range, 1 for the N of last or next N periods,
     * and 0 for the to-date conditions.
     */
    private TimeCondition(String name, int argumentCount) {
        this.name = name;
        this.argumentCount = argumentCount;
    }

    public String getName() {
        return name;
    }

    /** The number of values that the condition takes. */
    public int getArgumentCount() {
        return argumentCount;
    }

    public String toString() {
        return name;
    }
}
