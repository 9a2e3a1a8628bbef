package com.ralnoro.text;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A format of the compute server, named as it writes them: a name, a width and decimals, as in
 * BEST12. COMMA10.2 DOLLAR12.2 PERCENT8.1 Z5. $CHAR20. DATE9. (see {@link SASDateTimeFormat}
 * for the date, time and datetime formats). Numbers are shown as the format says; a format
 * without name (12.2) shows the number with that many decimals, and a format this class does
 * not know (a user's format) shows it as BEST does.
 */
public class SASFormat extends Format {

    private static final long serialVersionUID = 1L;

    /**
     * The dotted form is name, width, dot, decimals ("COMMA10.2", "12.2", "$CHAR20."). The
     * reluctant name group leaves trailing digits to the width, so "BEST12." gives BEST and 12.
     * The second form has no dot ("BEST12").
     */
    private static final Pattern NAME = Pattern.compile("(\\$?[A-Za-z_]*?)(\\d*)\\.(\\d*)|(\\$?[A-Za-z_]+)(\\d*)");

    protected final String name;
    protected final int width;
    protected final int decimals;
    protected final Locale locale;

    protected SASFormat(String name, int width, int decimals, Locale locale) {
        this.name = name;
        this.width = width;
        this.decimals = decimals;
        this.locale = locale == null ? Locale.getDefault() : locale;
    }

    /**
     * Returns the format of the given text (such as "DATE9." or "comma12.2") in the locale.
     * @throws IllegalArgumentException when the text is not written as a format
     */
    public static SASFormat getInstance(String formatText, Locale locale) {
        if (formatText == null) {
            throw new IllegalArgumentException("No format");
        }
        Matcher m = NAME.matcher(formatText.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a format: " + formatText);
        }
        // A null group 4 means the dotted form matched.
        boolean dotted = m.group(4) == null;
        // The name is upper-cased in English so that "comma" becomes COMMA whatever the default
        // locale's case rules are.
        String name = (dotted ? m.group(1) : m.group(4)).toUpperCase(Locale.ENGLISH);
        String w = dotted ? m.group(2) : m.group(5);
        // A width of 0 means none was given; other code treats 0 as no limit.
        int width = w.length() > 0 ? Integer.parseInt(w) : 0;
        int decimals = dotted && m.group(3).length() > 0 ? Integer.parseInt(m.group(3)) : 0;
        if (SASDateTimeFormat.isKnown(name)) {
            return new SASDateTimeFormat(name, width, decimals, locale);
        }
        return new SASFormat(name, width, decimals, locale);
    }

    private static boolean isNumericName(String name) {
        return name.length() == 0 || "BEST".equals(name) || "F".equals(name) || "W".equals(name)
            || "COMMA".equals(name) || "COMMAX".equals(name) || "DOLLAR".equals(name)
            || "NLNUM".equals(name) || "NLMNY".equals(name) || "PERCENT".equals(name)
            || "Z".equals(name) || "E".equals(name) || "NEGPAREN".equals(name);
    }

    /** Returns the format's text, as in COMMA10.2 */
    public String getFormatText() {
        // Width and decimals of 0 are left out: COMMA10.2, BEST12., DATE.
        return name + (width > 0 ? String.valueOf(width) : "") + "." + (decimals > 0 ? String.valueOf(decimals) : "");
    }

    public boolean isDateFormat() {
        return false;
    }

    public boolean isTimeFormat() {
        return false;
    }

    public boolean isDateTimeFormat() {
        return false;
    }

    /** True for the character formats (their names begin with $). */
    public boolean isCharacterFormat() {
        return name.startsWith("$");
    }

    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        if (obj == null) {
            return toAppendTo;
        }
        if (!(obj instanceof Number) || isCharacterFormat()) {
            String text = obj.toString();
            // Text is cut to the width: $CHAR3. shows "abcdef" as "abc".
            return toAppendTo.append(width > 0 && text.length() > width ? text.substring(0, width) : text);
        }
        double value = ((Number) obj).doubleValue();
        if (Double.isNaN(value)) {
            return toAppendTo.append('.');
        }
        return toAppendTo.append(formatNumber(value));
    }

    private String formatNumber(double value) {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
        if ("E".equals(name)) {
            return new DecimalFormat("0.0###E00", symbols).format(value);
        }
        // && binds tighter than ||, so the last test is a nameless format with no decimals and a
        // non-whole value. "12." shows 3.25 as "3.25", not "3". BEST12. allows up to 10 decimals.
        if ("BEST".equals(name) || !isNumericName(name) || name.length() == 0 && decimals == 0 && value != Math.rint(value)) {
            NumberFormat best = NumberFormat.getInstance(locale);
            best.setGroupingUsed(false);
            best.setMaximumFractionDigits(width > 0 ? Math.max(0, width - 2) : 10);
            return best.format(value);
        }
        if ("PERCENT".equals(name)) {
            DecimalFormat percent = new DecimalFormat("0", symbols);
            percent.setMinimumFractionDigits(decimals);
            percent.setMaximumFractionDigits(decimals);
            // PERCENT8.1 shows 0.1234 as "12.3%".
            return percent.format(value * 100) + "%";
        }
        DecimalFormat df = new DecimalFormat("0", symbols);
        df.setMinimumFractionDigits(decimals);
        df.setMaximumFractionDigits(decimals);
        if ("Z".equals(name)) {
            // The width, less the decimals, their point and a minus sign. Z5. shows 42 as "00042"
            // and -42 as "-0042"; Z6.2 shows 1.5 as "001.50".
            df.setMinimumIntegerDigits(Math.max(1, width - (decimals > 0 ? decimals + 1 : 0) - (value < 0 ? 1 : 0)));
        }
        boolean grouped = name.startsWith("COMMA") || "DOLLAR".equals(name) || "NLNUM".equals(name) || "NLMNY".equals(name);
        df.setGroupingUsed(grouped);
        if (grouped) {
            df.setGroupingSize(3);
        }
        // The absolute value is formatted, so the sign can go before the $ or be turned into
        // parentheses: DOLLAR10.2 shows -1234.5 as "-$1,234.50" with English symbols.
        String text = df.format(Math.abs(value));
        if ("DOLLAR".equals(name) || "NLMNY".equals(name)) {
            text = "$" + text;
        }
        if (value < 0) {
            text = "NEGPAREN".equals(name) ? "(" + text + ")" : "-" + text;
        }
        return text;
    }

    /** Reads a number (or, for a character format, the text) from the source. */
    public Object parseObject(String source, ParsePosition pos) {
        if (isCharacterFormat()) {
            // A character format returns the rest of the source unchanged.
            String text = source.substring(pos.getIndex());
            pos.setIndex(source.length());
            return text;
        }
        String text = source.substring(pos.getIndex()).trim();
        boolean percent = text.endsWith("%");
        // "(12)" is read as -12, "$1,234" as 1234, and "12.5%" gives 0.125 after the division
        // below.
        String plain = text.replace("$", "").replace("%", "").replace("(", "-").replace(")", "");
        NumberFormat nf = NumberFormat.getInstance(locale);
        ParsePosition p = new ParsePosition(0);
        Number n = nf.parse(plain, p);
        if (n == null) {
            // On failure, the error index is the start position and the index is left where it
            // was.
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
        // On success, the whole source counts as read.
        pos.setIndex(source.length());
        return Double.valueOf(percent ? n.doubleValue() / 100 : n.doubleValue());
    }

    public String toString() {
        return getFormatText();
    }
}
