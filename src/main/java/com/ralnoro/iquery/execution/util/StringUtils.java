/*
 * Each overload gives "null" for a null argument, or else the bracketed list form, so {1, 2}
 * becomes "[1, 2]".
 */
package com.ralnoro.iquery.execution.util;

import java.util.Arrays;

/** Text forms of arrays for the logs. */
public class StringUtils {

    private StringUtils() {
    }

    public static String toString(Object[] values) {
        // Viewing the array as a list prints each element's own toString.
        return values == null ? "null" : Arrays.asList(values).toString();
    }

    public static String toString(int[] values) {
        return values == null ? "null" : Arrays.toString(values);
    }

    public static String toString(java.util.List values) {
        return values == null ? "null" : values.toString();
    }
}
