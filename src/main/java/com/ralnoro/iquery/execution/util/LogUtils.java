package com.ralnoro.iquery.execution.util;

import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.util.Logger;

/**
 * Timing and query logging switched on by a boolean system property, such as
 * logIQDataSelection.
 */
public class LogUtils {

    private LogUtils() {
    }

    /** @return the start time, logged when the property is enabled */
    public static long logStartTime(String property) {
        // The time is taken even when logging is off, so the caller always gets a start value to
        // pass to logEndTime.
        long start = System.currentTimeMillis();
        if (IQSystemProperties.isBooleanPropertyEnabled(property)) {
            Logger.info(property + ": start", LogUtils.class);
        }
        return start;
    }

    /** Logs the time since start and whether the work succeeded, when the property is enabled. */
    public static void logEndTime(String property, long start, boolean success) {
        // The property is read again here, so logging can differ between start and end. A start of
        // 1000 and an end of 1250 gives "done in 250 ms".
        if (IQSystemProperties.isBooleanPropertyEnabled(property)) {
            Logger.info(property + ": " + (success ? "done" : "failed") + " in "
                + (System.currentTimeMillis() - start) + " ms", LogUtils.class);
        }
    }

    /** Logs the query when the logIQDataSelection property is enabled. */
    public static void dumpXML(Object query, Object source) {
        if (IQSystemProperties.isBooleanPropertyEnabled(IQSystemProperties.PROPERTY_LOG_DATA_SELECTION_XML)) {
            // String.valueOf lets a null query log as "null" rather than fail.
            Logger.info(String.valueOf(query), source);
        }
    }
}
