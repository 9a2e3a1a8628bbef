package com.ralnoro.dataselectors.filters;

/**
 * Raised when the values of a filter item (data service values, lookup values or OLAP
 * members) cannot be retrieved.
 */
public class DataRetrievalError extends Exception {

    public DataRetrievalError(String message) {
        super(message);
    }

    public DataRetrievalError(String message, Throwable cause) {
        super(message, cause);
    }
}
