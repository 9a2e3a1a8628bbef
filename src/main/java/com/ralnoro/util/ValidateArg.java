package com.ralnoro.util;

/**
 * Checks of method arguments.
 */
public final class ValidateArg {

    private ValidateArg() {
    }

    /**
     * Throws IllegalArgumentException naming the argument when it is null.
     */
    public static void notNull(Object argument, String name) {
        if (argument == null) {
            // The name is put first in the message as given, e.g. "model cannot be null".
            throw new IllegalArgumentException(name + " cannot be null");
        }
    }
}
