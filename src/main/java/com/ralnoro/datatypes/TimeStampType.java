/*
 * Timestamp values held as java.util.Date and reported as Types.TIMESTAMP. Display formats both
 * date and time in MEDIUM style for the locale, or for the JVM default when the locale is null.
 * Copies clone the Date.
 */
package com.ralnoro.datatypes;

import java.sql.Types;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * TimeStamp values (java dates), shown in the locale's medium style.
 */
public class TimeStampType implements DataTypeInterface {

    public static final TimeStampType DEFAULT_INSTANCE = new TimeStampType();

    public int getSQLType() {
        return Types.TIMESTAMP;
    }

    public Class getValueClass() {
        return Date.class;
    }

    public String getDisplayString(Object value, Locale locale) {
        if (value instanceof Date) {
            Locale l = locale == null ? Locale.getDefault() : locale;
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, l).format((Date) value);
        }
        return DataTypeInterface.super.getDisplayString(value, locale);
    }

    public Object copyValue(Object value, Locale locale) {
        // Anything that is not a Date, null included, is returned unchanged.
        return value instanceof Date ? ((Date) value).clone() : value;
    }

    public String toString() {
        return "TimeStampType";
    }
}
