package com.ralnoro.util.log;

import com.ralnoro.util.log.log4j.Log4JFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out named loggers. A logger comes from the factory passed in; with no factory, or when
 * the factory has no logger to give, it comes from the default factory (log4j) and is kept by
 * name.
 */
public final class LoggerRepository {

    private static final Map loggers = new HashMap();

    private static final LoggerFactoryInterface defaultFactory = new Log4JFactory();

    private LoggerRepository() {
    }

    /**
     * Returns the logger for the name, made by the factory when one is given and it has one.
     */
    public static CommonLoggerInterface getLogger(String name, LoggerFactoryInterface factory) {
        if (factory != null) {
            // Loggers from a given factory are not cached; each call asks the factory again.
            CommonLoggerInterface logger = factory.makeNewLoggerInstance(name);
            if (logger != null) {
                return logger;
            }
        }
        // Only default-factory loggers are kept, one per name. The map's lock ensures that two
        // threads asking for the same name make at most one logger.
        synchronized (loggers) {
            CommonLoggerInterface logger = (CommonLoggerInterface) loggers.get(name);
            if (logger == null) {
                logger = defaultFactory.makeNewLoggerInstance(name);
                loggers.put(name, logger);
            }
            return logger;
        }
    }
}
