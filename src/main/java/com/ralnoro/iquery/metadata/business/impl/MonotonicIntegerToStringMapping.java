package com.ralnoro.iquery.metadata.business.impl;

/**
 * Maps model int values to their persisted strings and back: index i of the strings pairs
 * with index i of the ints.
 */
public class MonotonicIntegerToStringMapping {

    private final String[] _strings;
    private final int[] _ints;

    /**
     * Only the lengths are checked. The arrays are kept as given, not copied.
     */
    public MonotonicIntegerToStringMapping(String[] strings, int[] ints) {
        if (strings.length != ints.length) {
            throw new IllegalArgumentException("strings and ints differ in length");
        }
        _strings = strings;
        _ints = ints;
    }

    /** The string of the value; null when the value has none. */
    public String stringValue(int value) {
        // This is a linear search, so the first match wins when a value appears twice.
        for (int i = 0; i < _ints.length; i++) {
            if (_ints[i] == value) {
                return _strings[i];
            }
        }
        return null;
    }

    /** The value of the string; the default for null or an unknown string. */
    public int intValue(String s, int defaultValue) {
        if (s != null) {
            for (int i = 0; i < _strings.length; i++) {
                // Entries of strings must not be null. Matching is exact and case-sensitive.
                if (_strings[i].equals(s)) {
                    return _ints[i];
                }
            }
        }
        return defaultValue;
    }
}
