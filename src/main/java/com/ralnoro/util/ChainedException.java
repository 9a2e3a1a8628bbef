package com.ralnoro.util;

/**
 * A checked exception that carries the exception it was raised for (its target).
 */
public class ChainedException extends Exception {

    private Throwable targetException;

    public ChainedException() {
        super();
    }

    public ChainedException(String message) {
        super(message);
    }

    public ChainedException(Throwable target) {
        // The target's message becomes this exception's message; a null target gives a null
        // message.
        this(target, target == null ? null : target.getMessage());
    }

    public ChainedException(Throwable target, String message) {
        super(message);
        this.targetException = target;
    }

    /** The target, else the cause set with initCause. */
    public Throwable getCause() {
        // The target takes precedence over a cause given to initCause.
        return targetException != null ? targetException : super.getCause();
    }

    /** Returns the exception this one was raised for, or null. */
    public Throwable getTargetException() {
        return targetException;
    }

    /** Returns the innermost cause of this exception, or this exception when it has none. */
    public Throwable getRootException() {
        Throwable root = getRootException(this);
        // An exception with no cause is its own root.
        return root == null ? this : root;
    }

    /**
     * Follows the targets and causes of the throwable down to the last one, and returns it; null
     * when the throwable has no cause.
     */
    public static Throwable getRootException(Throwable t) {
        Throwable root = null;
        Throwable current = t;
        while (current != null) {
            // The target is looked at before getCause, so any throwable in the chain may be a
            // ChainedException.
            Throwable next = current instanceof ChainedException
                ? ((ChainedException) current).getTargetException() : null;
            if (next == null) {
                next = current.getCause();
            }
            // The walk stops at a throwable that points to itself or back to t, so those chains
            // end.
            if (next == null || next == current || next == t) {
                break;
            }
            root = next;
            current = next;
        }
        return root;
    }
}
