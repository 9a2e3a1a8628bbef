package com.ralnoro.util;

/**
 * Thrown when a password cannot be encoded in the encoding asked for.
 */
public class SasPasswordEncodingException extends Exception {

    /**
     * Thrown by SasPasswordString.encode for an unknown encoding or a null password.
     */
    public SasPasswordEncodingException(String message) {
        super(message);
    }
}
