package com.ralnoro.models;

/**
 * Thrown when a cache cannot be filled or configured.
 */
public class CacheException extends Exception {

    /**
     * Keeps only a message, with no cause.
     */
    public CacheException(String message) {
        super(message);
    }
}
