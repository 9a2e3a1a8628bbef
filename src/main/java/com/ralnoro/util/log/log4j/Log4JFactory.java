/*
 * Adapts log4j loggers to the program's logger interface: each made logger looks up the log4j
 * logger for its category once, then forwards its level checks and messages to it.
 */
package com.ralnoro.util.log.log4j;

import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.LoggerFactoryInterface;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Makes loggers that hand on to log4j's logger of the same name.
 */
public class Log4JFactory implements LoggerFactoryInterface {

    /**
     * Indexed by the int level that callers pass: 0 is DEBUG, 1 INFO, 2 WARN and 3 ERROR; any
     * other value throws ArrayIndexOutOfBoundsException at the lookup.
     */
    private static final Level[] LEVELS = {Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR};

    public CommonLoggerInterface makeNewLoggerInstance(String category) {
        final Logger logger = LogManager.getLogger(category == null ? "" : category);
        return new CommonLoggerInterface() {
            public boolean isEnabled(int level) {
                return logger.isEnabled(LEVELS[level]);
            }

            public void log(int level, String message, Throwable cause) {
                logger.log(LEVELS[level], message, cause);
            }
        };
    }
}
