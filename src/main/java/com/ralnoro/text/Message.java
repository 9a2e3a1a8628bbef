package com.ralnoro.text;

import java.text.MessageFormat;

/**
 * Fills the {0}, {1} ... places of a message pattern.
 */
public final class Message {

    private Message() {
    }

    public static String format(String pattern, Object... args) {
        // A null pattern returns null without reaching MessageFormat.
        if (pattern == null) {
            return null;
        }
        return MessageFormat.format(pattern, args);
    }
}
