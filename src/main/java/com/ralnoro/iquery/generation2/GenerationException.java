package com.ralnoro.iquery.generation2;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Raised when the code for a query (relational SQL or MDX) cannot be generated.
 */
public class GenerationException extends IQueryServicesException {

    public GenerationException() {
        // The cast picks the superclass constructor that takes a String, since a bare null would
        // match more than one of its constructors.
        super((String) null);
    }

    public GenerationException(String message) {
        super(message);
    }

    public GenerationException(MessageFormatter message) {
        super(message);
    }

    /**
     * @param cause the exception that stopped generation
     * @param message the message, or null to use the cause's message
     */
    public GenerationException(Throwable cause, String message) {
        // With no message, the cause's localized message is used instead; when both are null the
        // message is null. The Object cast picks the superclass constructor that takes a message
        // and a cause.
        super((Object) (message != null ? message : (cause == null ? null : cause.getLocalizedMessage())), cause);
    }

    public GenerationException(MessageFormatter message, Throwable cause) {
        super(message);
        if (cause != null) {
            // Only a non-null cause is attached, and initCause can be called only once on a
            // throwable.
            initCause(cause);
        }
    }
}
