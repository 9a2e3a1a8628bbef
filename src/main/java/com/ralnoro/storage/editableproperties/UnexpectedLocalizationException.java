package com.ralnoro.storage.editableproperties;

/**
 * Raised when the localizable properties of an object cannot be read or set because of an
 * error of the object's store.
 */
public class UnexpectedLocalizationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnexpectedLocalizationException(Throwable cause) {
        // Takes the cause's message; a null cause leaves both message and cause null.
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
