package com.ralnoro.iquery.metadata;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Raised when the business or physical metadata cannot be read, changed or used as asked.
 */
public class MetadataException extends IQueryServicesException {

    private static final long serialVersionUID = 1L;

    /**
     * No message and no cause.
     */
    public MetadataException() {
        super();
    }

    public MetadataException(String message) {
        super(message);
    }

    public MetadataException(MessageFormatter message) {
        super(message);
    }

    /**
     * The message is typed Object and may be null; asMetadataException passes null when it wraps a
     * failure.
     */
    public MetadataException(Object message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Same as the (message, cause) constructor; only the argument order differs.
     */
    public MetadataException(Throwable cause, String message) {
        super(message, cause);
    }
}
