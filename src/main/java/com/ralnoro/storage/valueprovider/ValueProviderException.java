package com.ralnoro.storage.valueprovider;

/**
 * Raised when a value provider cannot deliver its values: a failed query, a lost server
 * connection, a setting that is missing or wrong. Keeps the message and the cause.
 */
public class ValueProviderException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValueProviderException(String message) {
        super(message);
    }

    public ValueProviderException(Throwable cause, String message) {
        // Without a message, the cause's toString is used; with neither, the message is null.
        super(message != null ? message : (cause == null ? null : cause.toString()), cause);
    }
}
