/*
 * Each log call picks a logger by name from LoggerRepository: the source's class name, a Class
 * source's own name, or a fixed package name for null. The level given maps to a
 * CommonLoggerInterface level by range, and the shared silent flag is checked before anything is
 * written. Calls without a session pass no log factory, while calls with a session pass a
 * ServicesLogFactory made from it. Every convenience method funnels into one of the two logMessage
 * overloads.
 */
package com.ralnoro.iquery.util;

import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.util.log.LoggerRepository;
import com.ralnoro.util.log.fs.ServicesLogFactory;

/**
 * The logging of the query services. Each call names its source (an object or a class); the
 * message goes to the logger of the source's class, from the LoggerRepository. While logging is
 * set silent (around work that expects to fail) nothing is written. Messages given with a
 * session go to the log service of that session.
 */
public final class Logger {

    /** Levels of isEnabled and logMessage, on the scale of the common logging packages. */
    public static final int DEBUG = 10000;
    public static final int INFO = 20000;
    public static final int WARN = 30000;
    public static final int ERROR = 40000;

    /**
     * Shared by all threads and every source; volatile so that a setSilent on one thread is seen
     * by the next check on any other.
     */
    private static volatile boolean _silent = false;

    private Logger() {
    }

    private static CommonLoggerInterface getLogger(Object source) {
        return getLogger(source, null);
    }

    private static CommonLoggerInterface getLogger(Object source, SessionContextInterface session) {
        String name;
        if (source == null) {
            name = "com.ralnoro.iquery";
        } else if (source instanceof Class) {
            name = ((Class) source).getName();
        } else {
            name = source.getClass().getName();
        }
        // The factory is null when there is no session, so session-less calls reach the
        // repository's logger without a session log service.
        return LoggerRepository.getLogger(name, session == null ? null : new ServicesLogFactory(session));
    }

    /** The CommonLoggerInterface level of a level of this class. */
    private static int toCommonLevel(int level) {
        // Levels are mapped by range, so values between the constants round down: 25000 is below
        // WARN (30000) and becomes INFO, anything at or above 40000 becomes ERROR, and anything
        // below 20000, negatives included, becomes DEBUG.
        if (level < INFO) {
            return CommonLoggerInterface.DEBUG;
        }
        if (level < WARN) {
            return CommonLoggerInterface.INFO;
        }
        return level < ERROR ? CommonLoggerInterface.WARN : CommonLoggerInterface.ERROR;
    }

    private static boolean isOn(Object source, int level) {
        // The && short-circuits, so while silent no logger is looked up at all.
        return !_silent && getLogger(source).isEnabled(toCommonLevel(level));
    }

    public static boolean isSilent() {
        return _silent;
    }

    public static void setSilent(boolean silent) {
        _silent = silent;
    }

    public static boolean isEnabled(Object source, int level) {
        return isOn(source, level);
    }

    public static boolean isDebugEnabled(Object source) {
        return isOn(source, DEBUG);
    }

    public static boolean isInfoEnabled(Object source) {
        return isOn(source, INFO);
    }

    public static void logMessage(int level, Object message, Object source, Throwable cause) {
        if (isOn(source, level)) {
            // String.valueOf writes a null message as the text "null" instead of failing.
            getLogger(source).log(toCommonLevel(level), String.valueOf(message), cause);
        }
    }

    /** Logs to the log service of the session. */
    public static void logMessage(int level, Object message, Object source, SessionContextInterface session, Throwable cause) {
        // Unlike the session-less overload, the logger is fetched once and used for both the check
        // and the write, so the session's factory is built only once per call.
        if (!_silent) {
            CommonLoggerInterface logger = getLogger(source, session);
            if (logger.isEnabled(toCommonLevel(level))) {
                logger.log(toCommonLevel(level), String.valueOf(message), cause);
            }
        }
    }

    public static void debug(Object message, Object source, SessionContextInterface session) {
        logMessage(DEBUG, message, source, session, null);
    }

    public static void info(Object message, Object source, SessionContextInterface session) {
        logMessage(INFO, message, source, session, null);
    }

    public static void warn(Object message, Object source, SessionContextInterface session) {
        logMessage(WARN, message, source, session, null);
    }

    public static void warn(Object message, Object source, SessionContextInterface session, Throwable cause) {
        logMessage(WARN, message, source, session, cause);
    }

    public static void error(Object message, Object source, SessionContextInterface session) {
        logMessage(ERROR, message, source, session, null);
    }

    public static void debug(Object message, Object source) {
        logMessage(DEBUG, message, source, null);
    }

    public static void debug(Object message, Object source, Throwable cause) {
        logMessage(DEBUG, message, source, cause);
    }

    public static void info(Object message, Object source) {
        logMessage(INFO, message, source, null);
    }

    public static void info(Object message, Object source, Throwable cause) {
        logMessage(INFO, message, source, cause);
    }

    public static void warn(Object message, Object source) {
        logMessage(WARN, message, source, null);
    }

    public static void warn(Object message, Object source, Throwable cause) {
        logMessage(WARN, message, source, cause);
    }

    public static void error(Object message, Object source) {
        logMessage(ERROR, message, source, null);
    }

    public static void error(Object message, Object source, Throwable cause) {
        logMessage(ERROR, message, source, cause);
    }
}
