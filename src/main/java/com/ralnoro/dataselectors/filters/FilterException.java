package com.ralnoro.dataselectors.filters;

/**
 * Raised when a filter selector cannot read or write its filter (metadata, data services or
 * OLAP failures are wrapped into it).
 */
public class FilterException extends Exception {

    public FilterException(String message) {
        super(message);
    }

    public FilterException(Throwable cause) {
        // The message is the cause's message, and null when there is no cause.
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public FilterException(String message, Throwable cause) {
        super(message, cause);
    }
}
