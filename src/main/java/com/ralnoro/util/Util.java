package com.ralnoro.util;

/**
 * Small helpers for comparing values that may be null.
 */
public final class Util {

    private Util() {
    }

    /** True when both are null or the first equals the second. */
    public static boolean equal(Object a, Object b) {
        // The first argument's equals decides, so the result can depend on the order of the
        // arguments.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean unequal(Object a, Object b) {
        return !equal(a, b);
    }
}
