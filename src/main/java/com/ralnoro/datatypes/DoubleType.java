package com.ralnoro.datatypes;

import java.sql.Types;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Numeric values. The truncating instance turns any number into a Double without error.
 */
public class DoubleType implements DataTypeInterface {

    public static final DoubleType DEFAULT_INSTANCE = new DoubleType(false);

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
        return value == null || value instanceof Double || truncate && value instanceof Number;
    }

    public String getDisplayString(Object value, Locale locale) {
        if (value instanceof Number) {
            NumberFormat format = NumberFormat.getInstance(locale == null ? Locale.getDefault() : locale);
            format.setMaximumFractionDigits(15);
            return format.format(value);
        }
        return DataTypeInterface.super.getDisplayString(value, locale);
    }

    public String toString() {
        return "DoubleType";
    }
}
