/*
 * Turns relative time filter values into display text, and does not parse. format() chooses by the
 * argument's type: RelativeTimeFilterData goes to formatData, an OLAP time-based filter adapter
 * goes to formatAdapter, any other non-null object is appended through its string form, and null
 * adds nothing. The locale and the filter condition are per-instance state that every later format
 * call reads, so set them before formatting. The FieldPosition argument is not used.
 */
package com.ralnoro.dataselectors.filters.timebased;

import com.ralnoro.dataselectors.filters.timebased.olap.OLAPTimeBasedFilterAdapterInterface;

import java.text.FieldPosition;
import java.text.Format;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Puts relative time filter values into words: a RelativeTimeFilterData ("today", "3 months
 * ago", "last 3 months" under the last-N-periods condition) or an OLAP time-based filter
 * adapter (its show option and periods). Formatting only; parsing is not offered.
 */
public class RelativeTimeFilterValueFormatter extends Format {

    /**
     * Prefix joined to every key this class passes to RB, except the N-periods keys in formatData,
     * which use "TimePeriod.".
     */
    public static final String RB_KEY = "RelativeTimeFilterValueFormatter.";

    private Locale locale;
    /**
     * Only CONDITION_LAST_N_PERIODS and CONDITION_NEXT_N_PERIODS change the output, and only for
     * N-period values; every other condition, including this default, formats the same way.
     */
    private TimeCondition condition = TimeCondition.CONDITION_RANGE;

    public RelativeTimeFilterValueFormatter() {
        this(Locale.getDefault());
    }

    public RelativeTimeFilterValueFormatter(Locale locale) {
        this.locale = locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setFilterCondition(TimeCondition condition) {
        this.condition = condition;
    }

    public TimeCondition getFilterCondition() {
        return condition;
    }

    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        if (obj instanceof RelativeTimeFilterData) {
            toAppendTo.append(formatData((RelativeTimeFilterData) obj));
        } else if (obj instanceof OLAPTimeBasedFilterAdapterInterface) {
            toAppendTo.append(formatAdapter((OLAPTimeBasedFilterAdapterInterface) obj));
        } else if (obj != null) {
            toAppendTo.append(obj);
        }
        return toAppendTo;
    }

    private String formatData(RelativeTimeFilterData data) {
        // A value with no period formats as the empty string, not as null.
        TimePeriod period = data.getPeriod();
        if (period == null) {
            return "";
        }
        if (period.isNPeriods()) {
            int n = data.getMultiplier();
            TimePeriodType type = data.getPeriodType();
            // The unit is plural unless the count is exactly 1: n=1 gives the singular label,
            // while n=0 and n=3 give the plural. A missing period type leaves {1} empty.
            String unit = type == null ? "" : type.getLabel(n != 1, locale);
            // By default the pattern key comes from the period's own name, for example
            // "PERIOD_N_PERIODS_AGO.txt". The last-N and next-N conditions replace it with their
            // own keys.
            String key = period.getName() + ".txt";
            if (condition == TimeCondition.CONDITION_LAST_N_PERIODS) {
                key = "LastNPeriods.txt";
            } else if (condition == TimeCondition.CONDITION_NEXT_N_PERIODS) {
                key = "NextNPeriods.txt";
            }
            // {0} receives the count as an Integer and {1} the unit label, so a pattern of the
            // form "{0} {1} ago" with n=3 and MONTHS yields the count followed by the plural month
            // label.
            return MessageFormat.format(RB.getStringResource("TimePeriod.", key, locale), Integer.valueOf(n), unit);
        }
        String text = period.getLabel(locale);
        // A first-day or last-day selection wraps the plain period label as {0} of a further
        // pattern. Any other value leaves the label unchanged.
        if (data.getDaySelectedInTimePeriod() == RelativeTimeFilterData.DAY_FIRST) {
            text = MessageFormat.format(RB.getStringResource(RB_KEY, "FirstDayOf.txt", locale), text);
        } else if (data.getDaySelectedInTimePeriod() == RelativeTimeFilterData.DAY_LAST) {
            text = MessageFormat.format(RB.getStringResource(RB_KEY, "LastDayOf.txt", locale), text);
        }
        return text;
    }

    private String formatAdapter(OLAPTimeBasedFilterAdapterInterface adapter) {
        // The comparison is exact and case-sensitive, so every other show option, including null,
        // falls through to the range text.
        if ("NPERIODS".equals(adapter.getShowOption())) {
            String type = adapter.getLocalizedNPeriodsLabelParameter();
            return MessageFormat.format(RB.getStringResource(RB_KEY, "NPeriods.txt", locale),
                adapter.getNumberOfPeriods(), type == null ? "" : type);
        }
        // {0} is the starting period label and {1} the ending one, both taken as the adapter
        // returns them.
        return MessageFormat.format(RB.getStringResource(RB_KEY, "Range.txt", locale),
            adapter.getSelectedStartingPeriodLabel(), adapter.getSelectedEndingPeriodLabel());
    }

    /** Formatting only: returns null and leaves the position, as no text is parsed. */
    public Object parseObject(String source, ParsePosition pos) {
        return null;
    }

    /**
     * The words for the start (which 0) or the end (which 1) of the current period of a time
     * level, given by its OLAP level type (32 years ... 8192 seconds; others are periods).
     */
    public static String getReadableTextForTimeLevel(int levelType, int which, Locale locale) {
        String level;
        switch (levelType) {
            case 32: level = "Year"; break;
            case 64: level = "HalfYear"; break;
            case 128: level = "Quarter"; break;
            case 256: level = "Month"; break;
            case 512: level = "Week"; break;
            case 1024: level = "Day"; break;
            case 2048: level = "Hour"; break;
            case 4096: level = "Minute"; break;
            case 8192: level = "Second"; break;
            default: level = "Period"; break;
        }
        // Any value of which other than 0 selects the Last key. For example, levelType 256 with
        // which 1 looks up "RelativeTimeFilterValueFormatter.TimeLevel.Month.Last.txt".
        return RB.getStringResource(RB_KEY, "TimeLevel." + level + (which == 0 ? ".First.txt" : ".Last.txt"), locale);
    }
}
