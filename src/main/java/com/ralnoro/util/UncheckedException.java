package com.ralnoro.util;

/**
 * A runtime exception that carries the exception it was raised for.
 */
public class UncheckedException extends RuntimeException {

    public UncheckedException(String message) {
        super(message);
    }

    public UncheckedException(Throwable target, String message) {
        // A null message takes the target's message, so the text survives wrapping; both may end
        // up null.
        super(message != null ? message : (target == null ? null : target.getMessage()), target);
    }

    /** Returns the exception this one was raised for, or null. */
    public Throwable getTargetException() {
        return getCause();
    }
}
