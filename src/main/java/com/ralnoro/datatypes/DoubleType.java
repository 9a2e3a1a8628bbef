package com.ralnoro.datatypes;

import java.sql.Types;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Numeric values. The truncating instance turns any number into a Double without error.
 */
public class DoubleType implements DataTypeInterface {

    /**
     * Strict instance: accepts only Double values and throws on text that is not wholly a number.
     */
    public static final DoubleType DEFAULT_INSTANCE = new DoubleType(false);

    /**
     * Accepts any Number as valid, and reads the number at the start of a text.
     */
    public static final DoubleType DEFAULT_INSTANCE_TRUNCATE_NO_ERROR = new DoubleType(true);

    private final boolean truncate;

    protected DoubleType(boolean truncate) {
        this.truncate = truncate;
    }

    public boolean isTruncatingWithoutError() {
        return truncate;
    }

    public int getSQLType() {
        return Types.DOUBLE;
    }

    public Class getValueClass() {
        return Double.class;
    }

    public boolean isValidValue(Object value) {
        // Null is always valid. An Integer passes only on the truncating instance.
        return value == null || value instanceof Double || truncate && value instanceof Number;
    }

    public String getDisplayString(Object value, Locale locale) {
        if (value instanceof Number) {
            NumberFormat format = NumberFormat.getInstance(locale == null ? Locale.getDefault() : locale);
            // Without this, NumberFormat's default of 3 fraction digits would round 0.12345 to
            // "0.123". 15 digits is about what a double holds.
            format.setMaximumFractionDigits(15);
            return format.format(value);
        }
        return DataTypeInterface.super.getDisplayString(value, locale);
    }

    /**
     * Shows the number in the locale with at least the given number of decimals (0: as many as
     * it has).
     */
    public String getDisplayString(Object value, Locale locale, int minimumFractionDigits) {
        if (value instanceof Number) {
            NumberFormat format = NumberFormat.getInstance(locale == null ? Locale.getDefault() : locale);
            format.setMinimumFractionDigits(minimumFractionDigits);
            // The maximum never drops below the minimum, so a minimum of 20 keeps 20 digits. A
            // lower maximum would also pull the minimum down.
            format.setMaximumFractionDigits(Math.max(15, minimumFractionDigits));
            return format.format(value);
        }
        return getDisplayString(value, locale);
    }

    /**
     * Reads a Double from the text in the locale. The truncating instance reads the number at the
     * start of the text and returns the text itself when there is none; the other instance
     * throws IllegalArgumentException unless the whole text is a number.
     */
    public Object coerceValue(String text, Locale locale) {
        if (text == null) {
            return null;
        }
        // Only the trimmed text is parsed. The text returned below is the untrimmed original.
        String trimmed = text.trim();
        ParsePosition pos = new ParsePosition(0);
        Number n = NumberFormat.getInstance(locale == null ? Locale.getDefault() : locale).parse(trimmed, pos);
        // In the US locale, "12abc" gives 12.0 when truncating. Otherwise the parse must reach the
        // end, so "1,234" gives 1234.0 and "12abc" throws.
        if (n != null && (truncate || pos.getIndex() == trimmed.length())) {
            return Double.valueOf(n.doubleValue());
        }
        if (truncate) {
            // The caller gets a String, not a Double, so it must check the class of the result.
            return text;
        }
        throw new IllegalArgumentException("Not a number: " + text);
    }

    public String toString() {
        return "DoubleType";
    }
}
