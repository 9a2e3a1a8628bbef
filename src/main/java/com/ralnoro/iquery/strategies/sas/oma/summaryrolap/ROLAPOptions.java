package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

/**
 * Limits on the size of a ROLAP result, read from the system properties
 * IQ.rolap.maxTupleCount and IQ.rolap.maxCellCount.
 */
public class ROLAPOptions {

    public static final int DEFAULT_MAX_TUPLE_COUNT = 100000;
    public static final long DEFAULT_MAX_CELL_COUNT = 1000000L;

    public int getMaxTupleCount() {
        // Read on every call, so a changed property applies to the next query. A non-integer value
        // falls back to the default.
        return Integer.getInteger("IQ.rolap.maxTupleCount", DEFAULT_MAX_TUPLE_COUNT).intValue();
    }

    public long getMaxCellCount() {
        // As with the tuple count, a value that does not parse gives the default.
        return Long.getLong("IQ.rolap.maxCellCount", DEFAULT_MAX_CELL_COUNT).longValue();
    }
}
