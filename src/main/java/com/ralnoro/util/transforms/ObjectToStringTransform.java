package com.ralnoro.util.transforms;

import com.ralnoro.MissingValues;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Turns a value into the text shown for it in a locale: numbers in the locale's number format,
 * missing values as their display text, null as null, anything else by toString.
 */
public class ObjectToStringTransform implements TransformInterface {

    /** The transform for the default locale. */
    public static final ObjectToStringTransform defaultInstance = new ObjectToStringTransform(Locale.getDefault());

    private final Locale locale;

    public ObjectToStringTransform(Locale locale) {
        this.locale = locale == null ? Locale.getDefault() : locale;
    }

    public Object transform(Object item) {
        if (item == null) {
            return null;
        }
        if (item instanceof MissingValues) {
            return MissingValues.toDisplayString((MissingValues) item, locale);
        }
        if (item instanceof Number) {
            // A new format is made per call, since NumberFormat is not thread-safe and
            // defaultInstance is shared. Without grouping, 12345.5 shows as "12345.5" in Locale.US
            // and "12345,5" in Locale.GERMANY. Fractions are rounded to at most 15 digits.
            NumberFormat format = NumberFormat.getInstance(locale);
            format.setGroupingUsed(false);
            format.setMaximumFractionDigits(15);
            return format.format(item);
        }
        return item.toString();
    }
}
