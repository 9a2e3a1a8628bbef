/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services;

/** A service that could not be started. */
public class InitializationException extends ServiceException {
    public InitializationException(String message) {
        super(message);
    }

    public InitializationException(Throwable cause) {
        // The message is cause.getMessage(), not cause.toString() as in Throwable(Throwable).
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public InitializationException(Throwable cause, String message) {
        super(message != null ? message : cause == null ? null : cause.getMessage(), cause);
    }
}
