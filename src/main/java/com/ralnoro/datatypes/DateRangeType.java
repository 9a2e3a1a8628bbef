package com.ralnoro.datatypes;

/**
 * Ranges of dates: of whole dates, or of years.
 */
public class DateRangeType extends BaseRangeDataType {

    public static final DateRangeType DEFAULT_INSTANCE_DATE = new DateRangeType(false);

    public static final DateRangeType DEFAULT_INSTANCE_YEAR = new DateRangeType(true);

    private final boolean years;

    protected DateRangeType(boolean years) {
        // Both kinds have date elements; only the flag tells year ranges apart, so both are shown
        // in the same date format.
        super(DateType.DEFAULT_INSTANCE);
        this.years = years;
    }

    /** True when the range is of years rather than of dates. */
    public boolean isYearRange() {
        return years;
    }

    public String toString() {
        return years ? "DateRangeType(year)" : "DateRangeType(date)";
    }
}
