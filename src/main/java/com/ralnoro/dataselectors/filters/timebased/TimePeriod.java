/*
 * A closed set of relative periods written as a type-safe enum: private constructor, one shared
 * instance per period, compared by identity. Each instance's name serves both as its toString and
 * as the key of its label under the "TimePeriod." prefix. Only the two N-period instances need a
 * multiplier and a period type to be complete.
 */
package com.ralnoro.dataselectors.filters.timebased;

import java.util.Locale;

/**
 * A period relative to the current date and time (today, the current month, N periods ago
 * ...), the value of a relative time filter.
 */
public final class TimePeriod {

    /**
     * Each constant is the only instance with its name, so comparisons elsewhere use == rather
     * than equals.
     */
    public static final TimePeriod PERIOD_TODAY = new TimePeriod("PERIOD_TODAY");
    public static final TimePeriod PERIOD_YESTERDAY = new TimePeriod("PERIOD_YESTERDAY");
    public static final TimePeriod PERIOD_TOMORROW = new TimePeriod("PERIOD_TOMORROW");
    public static final TimePeriod PERIOD_CURRENT_DATETIME = new TimePeriod("PERIOD_CURRENT_DATETIME");
    public static final TimePeriod PERIOD_CURRENT_DATETIME_LAST_YEAR = new TimePeriod("PERIOD_CURRENT_DATETIME_LAST_YEAR");
    public static final TimePeriod PERIOD_CURRENT_MINUTE = new TimePeriod("PERIOD_CURRENT_MINUTE");
    public static final TimePeriod PERIOD_CURRENT_HOUR = new TimePeriod("PERIOD_CURRENT_HOUR");
    public static final TimePeriod PERIOD_CURRENT_WEEK = new TimePeriod("PERIOD_CURRENT_WEEK");
    public static final TimePeriod PERIOD_CURRENT_MONTH = new TimePeriod("PERIOD_CURRENT_MONTH");
    public static final TimePeriod PERIOD_CURRENT_QUARTER = new TimePeriod("PERIOD_CURRENT_QUARTER");
    public static final TimePeriod PERIOD_CURRENT_YEAR = new TimePeriod("PERIOD_CURRENT_YEAR");
    public static final TimePeriod PERIOD_CURRENT_DAY_LAST_YEAR = new TimePeriod("PERIOD_CURRENT_DAY_LAST_YEAR");
    public static final TimePeriod PERIOD_CURRENT_WEEK_LAST_YEAR = new TimePeriod("PERIOD_CURRENT_WEEK_LAST_YEAR");
    public static final TimePeriod PERIOD_CURRENT_MONTH_LAST_YEAR = new TimePeriod("PERIOD_CURRENT_MONTH_LAST_YEAR");
    public static final TimePeriod PERIOD_CURRENT_QUARTER_LAST_YEAR = new TimePeriod("PERIOD_CURRENT_QUARTER_LAST_YEAR");
    public static final TimePeriod PERIOD_LAST_MINUTE = new TimePeriod("PERIOD_LAST_MINUTE");
    public static final TimePeriod PERIOD_NEXT_MINUTE = new TimePeriod("PERIOD_NEXT_MINUTE");
    public static final TimePeriod PERIOD_LAST_HOUR = new TimePeriod("PERIOD_LAST_HOUR");
    public static final TimePeriod PERIOD_LAST_WEEK = new TimePeriod("PERIOD_LAST_WEEK");
    public static final TimePeriod PERIOD_LAST_MONTH = new TimePeriod("PERIOD_LAST_MONTH");
    public static final TimePeriod PERIOD_LAST_QUARTER = new TimePeriod("PERIOD_LAST_QUARTER");
    public static final TimePeriod PERIOD_LAST_YEAR = new TimePeriod("PERIOD_LAST_YEAR");
    /**
     * These two are the only constants for which isNPeriods is true; the formatter fills their
     * patterns with a count and a unit.
     */
    public static final TimePeriod PERIOD_N_PERIODS_AGO = new TimePeriod("PERIOD_N_PERIODS_AGO");
    public static final TimePeriod PERIOD_N_PERIODS_FROM_NOW = new TimePeriod("PERIOD_N_PERIODS_FROM_NOW");

    /**
     * Name of the constant. It is also the middle part of the label key, so renaming a constant
     * needs a matching key in the resources.
     */
    private final String name;

    private TimePeriod(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** True for the periods that take a multiplier and a period type. */
    public boolean isNPeriods() {
        // Identity comparison against the two constants: no other instance can report true.
        return this == PERIOD_N_PERIODS_AGO || this == PERIOD_N_PERIODS_FROM_NOW;
    }

    /**
     * The period in words in the locale; for N periods ago or from now, {0} is the count and
     * {1} the period type.
     */
    public String getLabel(Locale locale) {
        // Key example: PERIOD_TODAY looks up "TimePeriod.PERIOD_TODAY.txt". For the N-period
        // constants the text returned is a pattern that still holds {0} and {1}.
        return RB.getStringResource("TimePeriod.", name + ".txt", locale);
    }

    public String toString() {
        // Returns the bare constant name, not the localized label.
        return name;
    }
}
