/*
 * Checked exception for a failed session cache operation, carrying a message and, through the
 * second constructor, the underlying cause.
 */
package com.ralnoro.iquery.metadata.impl;

/**
 * Failure of a session cache operation.
 */
public class SessionContextDependentCacheException extends Exception {

    public SessionContextDependentCacheException(String message) {
        super(message);
    }

    public SessionContextDependentCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
