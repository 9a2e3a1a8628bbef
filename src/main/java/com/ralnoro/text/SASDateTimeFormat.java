package com.ralnoro.text;

import java.text.FieldPosition;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A date, time or datetime format of the compute server (DATE9. MMDDYY10. TIME8. DATETIME20.
 * ...). It formats java dates in its time zone, and the server's numbers: days since 1 January
 * 1960 for dates, seconds since its midnight for datetimes, seconds since midnight for times.
 */
public class SASDateTimeFormat extends SASFormat {

    private static final long serialVersionUID = 1L;

    private static final int DATE = 1;
    private static final int TIME = 2;
    private static final int DATETIME = 3;

    /** Milliseconds from 1 January 1970 back to 1 January 1960. */
    private static final long EPOCH_1960 = -315619200000L;

    /** Per format name: its kind, and its patterns by width (the widest that fits is used). */
    private static final Map KINDS = new HashMap();
    /**
     * Each entry is "width:pattern", listed in ascending width, because pattern() keeps the last
     * entry that fits. define fills both maps, so every known name has patterns.
     */
    private static final Map PATTERNS = new HashMap();

    static {
        define("DATE", DATE, new String[] {"5:ddMMM", "7:ddMMMyy", "9:ddMMMyyyy"});
        define("MMDDYY", DATE, new String[] {"2:MM", "5:MM/dd", "8:MM/dd/yy", "10:MM/dd/yyyy"});
        define("DDMMYY", DATE, new String[] {"2:dd", "5:dd/MM", "8:dd/MM/yy", "10:dd/MM/yyyy"});
        define("YYMMDD", DATE, new String[] {"2:yy", "5:yy-MM", "8:yy-MM-dd", "10:yyyy-MM-dd"});
        define("MONYY", DATE, new String[] {"5:MMMyy", "7:MMMyyyy"});
        define("YEAR", DATE, new String[] {"2:yy", "4:yyyy"});
        define("MONTH", DATE, new String[] {"1:M"});
        define("MONNAME", DATE, new String[] {"3:MMM", "9:MMMM"});
        define("DOWNAME", DATE, new String[] {"3:EEE", "9:EEEE"});
        define("WORDDATE", DATE, new String[] {"3:MMM", "12:MMM d, yyyy", "18:MMMM d, yyyy"});
        define("WEEKDATE", DATE, new String[] {"3:EEE", "15:EEE, MMM d, yy", "29:EEEE, MMMM d, yyyy"});
        define("NLDATE", DATE, new String[] {"10:MM/dd/yyyy", "20:MMMM d, yyyy"});
        define("TIME", TIME, new String[] {"2:H", "5:H:mm", "8:H:mm:ss"});
        define("HHMM", TIME, new String[] {"2:H", "5:H:mm"});
        define("HOUR", TIME, new String[] {"2:H"});
        define("TOD", TIME, new String[] {"5:HH:mm", "8:HH:mm:ss"});
        define("NLTIME", TIME, new String[] {"8:HH:mm:ss"});
        define("DATETIME", DATETIME, new String[] {"7:ddMMMyy", "10:ddMMMyy:HH", "13:ddMMMyy:HH:mm",
            "16:ddMMMyy:HH:mm:ss", "18:ddMMMyyyy:HH:mm:ss"});
        define("NLDATM", DATETIME, new String[] {"20:MM/dd/yyyy HH:mm:ss"});
    }

    private static void define(String name, int kind, String[] patterns) {
        KINDS.put(name, Integer.valueOf(kind));
        PATTERNS.put(name, patterns);
    }

    /**
     * SASFormat.getInstance uses this to pick this class. The constructor needs a name accepted
     * here, in upper case.
     */
    static boolean isKnown(String name) {
        return KINDS.containsKey(name);
    }

    private final int kind;
    /**
     * setTimeZone maps null back to the default zone, so this field is never null.
     */
    private TimeZone timeZone = TimeZone.getDefault();

    SASDateTimeFormat(String name, int width, int decimals, Locale locale) {
        super(name, width, decimals, locale);
        this.kind = ((Integer) KINDS.get(name)).intValue();
    }

    public boolean isDateFormat() {
        return kind == DATE;
    }

    public boolean isTimeFormat() {
        return kind == TIME;
    }

    public boolean isDateTimeFormat() {
        return kind == DATETIME;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;
    }

    /** The java pattern for this format's width. */
    private String pattern() {
        // For example, DATE8. fits widths 5 and 7 and gets "ddMMMyy". A width of 0, or one below
        // every entry (DATE4.), keeps the widest pattern, "ddMMMyyyy".
        String[] patterns = (String[]) PATTERNS.get(name);
        String chosen = patterns[patterns.length - 1];
        if (width > 0) {
            for (int i = 0; i < patterns.length; i++) {
                int w = Integer.parseInt(patterns[i].substring(0, patterns[i].indexOf(':')));
                if (w <= width) {
                    chosen = patterns[i];
                }
            }
        }
        return chosen.substring(chosen.indexOf(':') + 1);
    }

    private SimpleDateFormat dateFormat(TimeZone zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern(), locale);
        f.setTimeZone(zone);
        // Strict parsing, so out-of-range fields such as month 13 fail rather than roll over.
        f.setLenient(false);
        return f;
    }

    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        if (obj instanceof Date) {
            String text = dateFormat(timeZone).format((Date) obj);
            // These three are shown in upper case, so a date reads as 01JAN1960 rather than
            // 01Jan1960.
            return toAppendTo.append(name.equals("DATE") || name.equals("MONYY") || name.equals("DATETIME")
                ? text.toUpperCase(locale) : text);
        }
        if (obj instanceof Number) {
            double value = ((Number) obj).doubleValue();
            // NaN is the server's missing value and is shown as a single dot.
            if (Double.isNaN(value)) {
                return toAppendTo.append('.');
            }
            // EPOCH_1960 is 3653 days (1960 to 1969, with three leap years) times 86400000 ms. So
            // date 0 becomes 1 January 1960, and datetime 60 becomes 00:01:00 that day. A time of
            // 3600 counts from the 1970 epoch and gives 01:00.
            long millis = kind == DATE ? Math.round(value * 86400000.0) + EPOCH_1960
                : kind == DATETIME ? Math.round(value * 1000.0) + EPOCH_1960 : Math.round(value * 1000.0);
            // The milliseconds stand for wall-clock fields, so they are formatted in GMT. The
            // format's own zone would shift the hour or the day.
            return format(new Date(millis), toAppendTo, pos, TimeZone.getTimeZone("GMT"));
        }
        return super.format(obj, toAppendTo, pos);
    }

    private StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos, TimeZone zone) {
        // The zone is swapped only for this call and is restored in finally, even if formatting
        // throws.
        TimeZone save = timeZone;
        timeZone = zone;
        try {
            return format(date, toAppendTo, pos);
        } finally {
            timeZone = save;
        }
    }

    /** The java time (milliseconds) of a date of the server (days since 1 January 1960), at local midnight. */
    public static long SASDateToJavaDate(double sasDate) {
        // The floor keeps a fractional day in its own day: -0.5 is 31 December 1959. Unlike
        // format(), this uses local midnight, not GMT.
        return LocalDate.of(1960, 1, 1).plusDays((long) Math.floor(sasDate))
            .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** The java time of a datetime of the server (seconds since its midnight of 1 January 1960), as local time. */
    public static long SASDateTimeToJavaDate(double sasDateTime) {
        // The time is rounded to whole milliseconds before being added, so 1.0004 seconds becomes
        // 1000 ms.
        return LocalDateTime.of(1960, 1, 1, 0, 0).plusNanos(Math.round(sasDateTime * 1000.0) * 1000000L)
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** The java time of a time of the server (seconds since midnight), on 1 January 1970, as local time. */
    public static long SASTimeToJavaDate(double sasTime) {
        // For example, 3600 becomes 01:00 local time on 1 January 1970.
        return LocalDateTime.of(1970, 1, 1, 0, 0).plusNanos(Math.round(sasTime * 1000.0) * 1000000L)
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Reads a java date, in this format's time zone, from the source. */
    public Object parseObject(String source, ParsePosition pos) {
        // Returns a Date, or null with the error index set when the source does not match the
        // pattern.
        return dateFormat(timeZone).parseObject(source, pos);
    }
}
