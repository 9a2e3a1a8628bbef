package com.ralnoro.dataselectors.filters.timebased;

/**
 * The value of a relative time filter: a period relative to now, for N periods ago or from
 * now its type and count, and the day of the period that is meant (0 the period itself, 1 its
 * first day, 2 its last day).
 */
public class RelativeTimeFilterData {

    public static final int DAY_NONE = 0;
    public static final int DAY_FIRST = 1;
    public static final int DAY_LAST = 2;

    private TimePeriod period;
    private TimePeriodType periodType;
    private int multiplier;
    private int daySelectedInTimePeriod = DAY_NONE;

    public RelativeTimeFilterData(TimePeriod period) {
        // No period type and a multiplier of 0: the period itself, with no count of periods.
        this(period, null, 0);
    }

    public RelativeTimeFilterData(TimePeriod period, TimePeriodType periodType, int multiplier) {
        this.period = period;
        this.periodType = periodType;
        this.multiplier = multiplier;
    }

    public TimePeriod getPeriod() {
        return period;
    }

    public void setPeriod(TimePeriod period) {
        this.period = period;
    }

    public TimePeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(TimePeriodType periodType) {
        this.periodType = periodType;
    }

    public int getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
    }

    public int getDaySelectedInTimePeriod() {
        return daySelectedInTimePeriod;
    }

    public void setDaySelectedInTimePeriod(int day) {
        this.daySelectedInTimePeriod = day;
    }

    public boolean equals(Object o) {
        if (!(o instanceof RelativeTimeFilterData)) {
            return false;
        }
        RelativeTimeFilterData d = (RelativeTimeFilterData) o;
        // period and periodType are compared by identity (==), so instances are equal only when
        // they share those objects.
        return period == d.period && periodType == d.periodType && multiplier == d.multiplier
            && daySelectedInTimePeriod == d.daySelectedInTimePeriod;
    }

    public int hashCode() {
        // periodType is left out; equal objects still hash alike because equals compares it too.
        // Example: period hash h, multiplier 3 and DAY_LAST give h*31 + 21 + 2.
        return (period == null ? 0 : period.hashCode()) * 31 + multiplier * 7 + daySelectedInTimePeriod;
    }

    public String toString() {
        // Builds a new RelativeTimeFilterValueFormatter on each call.
        return new RelativeTimeFilterValueFormatter().format(this);
    }
}
