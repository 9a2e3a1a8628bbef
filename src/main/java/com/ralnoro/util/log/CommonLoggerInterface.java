package com.ralnoro.util.log;

/**
 * A named logger as the code uses it: debug, info, warn and error messages, each with an
 * optional value that is appended to the message and an optional cause. An implementation
 * only says which levels are on and writes a finished message.
 */
public interface CommonLoggerInterface {

    /**
     * These numbers index Log4JFactory's level table, so they must stay 0 to 3 in this order.
     */
    int DEBUG = 0;
    int INFO = 1;
    int WARN = 2;
    int ERROR = 3;

    /** Returns true when messages of the given level are written. */
    boolean isEnabled(int level);

    /** Writes a finished message of the given level, with its cause or null. */
    void log(int level, String message, Throwable cause);

    default boolean isDebugEnabled() { return isEnabled(DEBUG); }
    default boolean isInfoEnabled() { return isEnabled(INFO); }
    default boolean isWarnEnabled() { return isEnabled(WARN); }

    default void debug(Object message) { write(DEBUG, message, null, null); }
    default void debug(Object message, Object value) { write(DEBUG, message, value, null); }
    /**
     * The overload is chosen by the static type. A Throwable passed as Object goes to the value
     * form and is printed in the text, not logged as the cause.
     */
    default void debug(Object message, Throwable cause) { write(DEBUG, message, null, cause); }
    default void debug(Object message, Object value, Throwable cause) { write(DEBUG, message, value, cause); }

    default void info(Object message) { write(INFO, message, null, null); }
    default void info(Object message, Object value) { write(INFO, message, value, null); }
    default void info(Object message, Throwable cause) { write(INFO, message, null, cause); }
    default void info(Object message, Object value, Throwable cause) { write(INFO, message, value, cause); }

    default void warn(Object message) { write(WARN, message, null, null); }
    default void warn(Object message, Object value) { write(WARN, message, value, null); }
    default void warn(Object message, Throwable cause) { write(WARN, message, null, cause); }
    default void warn(Object message, Object value, Throwable cause) { write(WARN, message, value, cause); }

    default void error(Object message) { write(ERROR, message, null, null); }
    default void error(Object message, Object value) { write(ERROR, message, value, null); }
    default void error(Object message, Throwable cause) { write(ERROR, message, null, cause); }
    default void error(Object message, Object value, Throwable cause) { write(ERROR, message, value, cause); }

    /** Joins message and value (a space between unless the message ends in one) and logs it. */
    private void write(int level, Object message, Object value, Throwable cause) {
        // The level is checked first, so nothing is converted or joined for a level that is off. A
        // null message becomes "null". As a private interface method, this needs Java 9 or later.
        if (!isEnabled(level)) {
            return;
        }
        String text = String.valueOf(message);
        if (value != null) {
            text = text.endsWith(" ") ? text + value : text + " " + value;
        }
        log(level, text, cause);
    }
}
