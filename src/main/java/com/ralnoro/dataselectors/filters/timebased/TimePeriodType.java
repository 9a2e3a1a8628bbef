/*
 * Units of a relative period as a type-safe enum of shared instances compared by identity. Each
 * name forms the key of a singular label and of a plural label.
 */
package com.ralnoro.dataselectors.filters.timebased;

import java.util.Locale;

/**
 * The unit of a relative time period ("3 months ago"): seconds up to years.
 */
public final class TimePeriodType {

    public static final TimePeriodType SECONDS = new TimePeriodType("SECONDS");
    public static final TimePeriodType MINUTES = new TimePeriodType("MINUTES");
    public static final TimePeriodType HOURS = new TimePeriodType("HOURS");
    public static final TimePeriodType DAYS = new TimePeriodType("DAYS");
    public static final TimePeriodType WEEKS = new TimePeriodType("WEEKS");
    public static final TimePeriodType MONTHS = new TimePeriodType("MONTHS");
    public static final TimePeriodType QUARTERS = new TimePeriodType("QUARTERS");
    public static final TimePeriodType YEARS = new TimePeriodType("YEARS");

    private final String name;

    private TimePeriodType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The unit in words, singular or plural, in the locale. */
    public String getLabel(boolean plural, Locale locale) {
        // The plural flag only changes the key suffix: MONTHS gives
        // "TimePeriodType.MONTHS.plural.txt" when plural and "TimePeriodType.MONTHS.txt"
        // otherwise.
        return RB.getStringResource("TimePeriodType.", name + (plural ? ".plural.txt" : ".txt"), locale);
    }

    public String toString() {
        return name;
    }
}
