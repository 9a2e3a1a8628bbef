package com.ralnoro.iquery.metadata;

import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Raised when an ID names no object, or is not a well formed ID.
 */
public class InvalidIDException extends MetadataException {

    private static final long serialVersionUID = 1L;

    public InvalidIDException(String message) {
        super(message);
    }

    public InvalidIDException(MessageFormatter message) {
        super(message);
    }

    /**
     * The message is typed Object so that either a String or a MessageFormatter can be given with
     * the cause.
     */
    public InvalidIDException(Object message, Throwable cause) {
        super(message, cause);
    }
}
