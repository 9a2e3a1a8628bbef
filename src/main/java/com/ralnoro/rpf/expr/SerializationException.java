package com.ralnoro.rpf.expr;

/**
 * Thrown when an expression cannot be written as text.
 */
public class SerializationException extends Exception {

    /**
     * Thrown for NaN or infinite numbers, nameless variables and lacking operands.
     */
    public SerializationException(String message) {
        super(message);
    }
}
