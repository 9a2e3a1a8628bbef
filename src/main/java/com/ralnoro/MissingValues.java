package com.ralnoro;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The missing values of the compute server's data: the dot for numbers, the special missing
 * values ._ and .A to .Z, and the blank for character values.
 */
public final class MissingValues implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Must stay declared before the constants below, because static fields initialize in textual
     * order and each constructor puts itself into this map; declared after, the first constructor
     * would meet a null map.
     */
    private static final Map byText = new HashMap();

    /** The ordinary numeric missing value. */
    public static final MissingValues Dot = new MissingValues(".");

    /** The special missing value ._ */
    public static final MissingValues Underscore = new MissingValues("._");

    /** The character missing value, a blank. */
    public static final MissingValues _BLANK_ = new MissingValues(" ");

    static {
        for (char c = 'A'; c <= 'Z'; c++) {
            // The .A to .Z instances have no fields of their own; they are reachable only through
            // byText, which keeps them alive.
            new MissingValues("." + c);
        }
    }

    private final String text;

    private MissingValues(String text) {
        this.text = text;
        byText.put(text, this);
    }

    /**
     * Returns the missing value that the object stands for: a missing value itself, its text
     * (".", "._", ".A" ... in any case; blank for the character missing value), a null or NaN
     * number for the dot; null when the object is no missing value.
     */
    public static MissingValues get(Object value) {
        if (value instanceof MissingValues) {
            return (MissingValues) value;
        }
        if (value == null) {
            return Dot;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // Any number that is not NaN, zero included, is no missing value.
            return Double.isNaN(d) ? Dot : null;
        }
        // Text that is all blanks, like "   ", stands for the character missing value.
        String s = value.toString().trim();
        if (s.length() == 0) {
            return _BLANK_;
        }
        // English casing keeps ".a" mapping to ".A" whatever the default locale's case rules are.
        return (MissingValues) byText.get(s.toUpperCase(Locale.ENGLISH));
    }

    /** Returns the text shown for the missing value: its own text, empty for the blank. */
    public static String toDisplayString(MissingValues value, Locale locale) {
        if (value == null) {
            return "";
        }
        return value == _BLANK_ ? "" : value.text;
    }

    /** Returns the missing value as written in a query: the dot forms bare, the blank quoted. */
    public static String toQueryString(MissingValues value) {
        if (value == null) {
            return Dot.text;
        }
        return value == _BLANK_ ? "' '" : value.text;
    }

    /**
     * Swaps a deserialized copy for the registered instance, so == tests such as value == _BLANK_
     * still hold after serialization.
     */
    private Object readResolve() {
        return byText.get(text);
    }

    public String toString() {
        return text;
    }
}
