/*
 * Bridges the common logger interface to a platform logging-service logger, mapping the four
 * levels onto its debug, info, warn and error calls and falling back when the service throws.
 */
package com.ralnoro.util.log.fs;

import com.ralnoro.services.logging.LoggerInterface;
import com.ralnoro.util.log.CommonLoggerInterface;

/**
 * A logger that writes through a logger of the platform's logging service.
 */
public class ServicesLogAdapter implements CommonLoggerInterface {

    private final LoggerInterface logger;

    public ServicesLogAdapter(LoggerInterface logger) {
        this.logger = logger;
    }

    public boolean isEnabled(int level) {
        try {
            if (level == DEBUG) {
                return logger.isDebugEnabled();
            }
            // Only debug and info consult the service; warn, error and any other level count as
            // enabled.
            return level != INFO || logger.isInfoEnabled();
        }
        catch (Exception e) {
            // If the service check throws, only warn and higher levels stay enabled.
            return level >= WARN;
        }
    }

    public void log(int level, String message, Throwable cause) {
        try {
            switch (level) {
                case DEBUG: logger.debug(message, cause); break;
                case INFO: logger.info(message, cause); break;
                case WARN: logger.warn(message, cause); break;
                default: logger.error(message, cause); break;
            }
        }
        catch (Exception e) {
            System.err.println(message);
        }
    }
}
