package com.ralnoro.util;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The special values (such as the missing value) that a prompt accepts besides its ordinary
 * values.
 */
public class SupportedSpecialValues implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Values are compared by equals and hashCode. Adding a value twice keeps one copy, and null
     * may be stored. For serialization, the values must be serializable.
     */
    private final Set values = new HashSet();

    public void add(Object value) {
        values.add(value);
    }

    public void remove(Object value) {
        values.remove(value);
    }

    public boolean isSupported(Object value) {
        return values.contains(value);
    }
}
