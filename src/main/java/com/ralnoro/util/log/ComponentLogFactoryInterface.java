package com.ralnoro.util.log;

/**
 * A component that can be told which logger factory to make its loggers with.
 */
public interface ComponentLogFactoryInterface {

    /**
     * Such a factory is what LoggerRepository.getLogger takes as its second argument.
     */
    void setLoggerFactory(LoggerFactoryInterface factory);
}
