package com.ralnoro.iquery.metadata.serverprop.formats;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A format that cannot be parsed, or a format catalogue that cannot be read.
 */
public class SASFormatException extends MetadataException {

    private static final long serialVersionUID = 1L;

    public SASFormatException(String message) {
        super(message);
    }

    /**
     * The cause comes first, the reverse of Throwable's (message, cause) order.
     */
    public SASFormatException(Throwable cause, String message) {
        super(cause, message);
    }
}
