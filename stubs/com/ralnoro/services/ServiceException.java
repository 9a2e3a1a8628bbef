/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services;

/** A platform service's failure; the message tells why. */
public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        this(cause, null);
    }

    public ServiceException(Throwable cause, String message) {
        super(message != null ? message : cause == null ? null : cause.getMessage());
        initCause(cause);
    }

    public ServiceException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
