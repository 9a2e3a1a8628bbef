package com.ralnoro.entities;

/**
 * Thrown when a value cannot be set on an entity attribute.
 */
public class AttributeSetException extends Exception {

    public AttributeSetException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, e.g. the IllegalArgumentException of a failed value check.
     */
    public AttributeSetException(String message, Throwable cause) {
        super(message, cause);
    }
}
