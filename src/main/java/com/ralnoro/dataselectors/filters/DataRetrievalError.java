package com.ralnoro.dataselectors.filters;

/**
 * Raised (unchecked, as tree node accessors cannot declare it) when the values of a filter item (data service values, lookup values or OLAP
 * members) cannot be retrieved.
 */
public class DataRetrievalError extends RuntimeException {

    public DataRetrievalError(String message) {
        super(message);
    }

    /**
     * The cause keeps the underlying failure for the log.
     */
    public DataRetrievalError(String message, Throwable cause) {
        super(message, cause);
    }
}
