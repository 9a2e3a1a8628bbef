/*
 * Gives the model code seven separate debug logging channels: read flow (summary and details),
 * write flow (summary and details), map-reading performance, connection performance and data
 * server performance. Each channel logs under its own logger name, made from one shared prefix.
 * Each public flag holds whether debug output is on for its channel. Callers can test a flag
 * before building a costly message. Because the flags are static finals, they are read only when
 * the class is initialised, so changing the logging setup afterwards does not change them.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.util.Logger;

/**
 * Extra debug logging contexts, each a logger name of its own that can be switched on apart:
 * the read and write flow of models, map reading, connection and data server performance.
 * The flags are read once, when the class loads.
 */
public final class ExtraLoggingContexts {

    /**
     * Every context name begins with this prefix, so each channel can be turned on by its full
     * name.
     */
    private static final String PREFIX = "com.ralnoro.iquery.logging.";

    private static final String READ_FLOW_SUMMARY = PREFIX + "ReadFlowSummary";
    private static final String READ_FLOW_DETAILS = PREFIX + "ReadFlowDetails";
    private static final String WRITE_FLOW_SUMMARY = PREFIX + "WriteFlowSummary";
    private static final String WRITE_FLOW_DETAILS = PREFIX + "WriteFlowDetails";
    private static final String MAP_READING_PERFORMANCE = PREFIX + "MapReadingPerformance";
    private static final String CONNECTION_PERFORMANCE = PREFIX + "ConnectionPerformance";
    private static final String DATA_SERVER_PERFORMANCE = PREFIX + "DataServerPerformance";

    /**
     * Each flag comes from the same name that its log method uses.
     */
    public static final boolean _debugLogReadFlowSummary = Logger.isDebugEnabled(READ_FLOW_SUMMARY);
    public static final boolean _debugLogReadFlowDetails = Logger.isDebugEnabled(READ_FLOW_DETAILS);
    public static final boolean _debugLogWriteFlowSummary = Logger.isDebugEnabled(WRITE_FLOW_SUMMARY);
    public static final boolean _debugLogWriteFlowDetails = Logger.isDebugEnabled(WRITE_FLOW_DETAILS);
    public static final boolean _debugLogMapReadingPerformance = Logger.isDebugEnabled(MAP_READING_PERFORMANCE);
    public static final boolean _debugLogConnectionPerformance = Logger.isDebugEnabled(CONNECTION_PERFORMANCE);
    public static final boolean _debugLogDataServerPerformance = Logger.isDebugEnabled(DATA_SERVER_PERFORMANCE);

    private ExtraLoggingContexts() {}

    /**
     * Logs at debug level under the context's name, whether or not the flag is set.
     */
    public static void debugLogReadFlowSummary(String msg) {
        Logger.debug(msg, READ_FLOW_SUMMARY);
    }

    public static void debugLogReadFlowDetails(String msg) {
        Logger.debug(msg, READ_FLOW_DETAILS);
    }

    public static void debugLogWriteFlowSummary(String msg) {
        Logger.debug(msg, WRITE_FLOW_SUMMARY);
    }

    public static void debugLogWriteFlowDetails(String msg) {
        Logger.debug(msg, WRITE_FLOW_DETAILS);
    }

    public static void debugLogMapReadingPerformance(String msg) {
        Logger.debug(msg, MAP_READING_PERFORMANCE);
    }

    public static void debugLogConnectionPerformance(String msg) {
        Logger.debug(msg, CONNECTION_PERFORMANCE);
    }

    public static void debugLogDataServerPerformance(String msg) {
        Logger.debug(msg, DATA_SERVER_PERFORMANCE);
    }
}
