/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services;

/** A failure to reach a service. */
public class TransportException extends ServiceException {
    public TransportException(String message) {
        super(message);
    }

    public TransportException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public TransportException(Throwable cause, String message) {
        super(message != null ? message : cause == null ? null : cause.getMessage(), cause);
    }
}
