/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.logging;

/** A logger of the platform's log service. */
public interface LoggerInterface {
    boolean isDebugEnabled();

    boolean isInfoEnabled();

    void debug(String message);

    void debug(String message, Throwable t);

    void info(String message);

    void info(String message, Throwable t);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message, Throwable t);
}
