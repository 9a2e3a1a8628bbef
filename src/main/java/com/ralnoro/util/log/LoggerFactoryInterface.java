package com.ralnoro.util.log;

/**
 * Makes the loggers that {@link LoggerRepository} hands out.
 */
public interface LoggerFactoryInterface {

    /**
     * Returns a new logger for the category, or null when this factory has none to give.
     */
    CommonLoggerInterface makeNewLoggerInstance(String category);
}
