/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.logging;

import com.ralnoro.services.session.SessionContextInterface;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The log service of this process: loggers of Log4j 2. */
public class LoggingService implements LoggingServiceInterface {
    public LoggerInterface getLogger(String category) {
        final Logger log = LogManager.getLogger(category);
        return new LoggerInterface() {
            public boolean isDebugEnabled() {
                return log.isDebugEnabled();
            }

            public boolean isInfoEnabled() {
                return log.isInfoEnabled();
            }

            public void debug(String message) {
                log.debug(message);
            }

            public void debug(String message, Throwable t) {
                log.debug(message, t);
            }

            public void info(String message) {
                log.info(message);
            }

            public void info(String message, Throwable t) {
                log.info(message, t);
            }

            public void warn(String message) {
                log.warn(message);
            }

            public void warn(String message, Throwable t) {
                log.warn(message, t);
            }

            public void error(String message, Throwable t) {
                log.error(message, t);
            }
        };
    }

    public LoggerInterface getLogger(String category, SessionContextInterface session) {
        return getLogger(category);
    }
}
