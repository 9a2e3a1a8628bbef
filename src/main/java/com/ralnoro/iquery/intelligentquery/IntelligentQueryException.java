package com.ralnoro.iquery.intelligentquery;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Raised when a business query cannot be turned into results: it is not valid, its strategy
 * fails, or its data cannot be read. The Reasons of an invalid query travel with it.
 */
public class IntelligentQueryException extends IQueryServicesException {

    /**
     * Change this only when the serialized form changes in a way older readers cannot handle.
     */
    private static final long serialVersionUID = 1L;

    public IntelligentQueryException(String message) {
        super(message);
    }

    public IntelligentQueryException(MessageFormatter message) {
        super(message);
    }

    public IntelligentQueryException(String message, Throwable cause) {
        super(message, cause);
    }

    public IntelligentQueryException(MessageFormatter message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Same as the (message, cause) constructor; only the argument order differs.
     */
    public IntelligentQueryException(Throwable cause, String message) {
        super(message, cause);
    }
}
