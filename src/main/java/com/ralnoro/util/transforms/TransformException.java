/*
 * Signals a failed transform; each constructor hands its message and optional cause straight to
 * the chained base exception.
 */
package com.ralnoro.util.transforms;

import com.ralnoro.util.ChainedException;

/**
 * Thrown when an object cannot be transformed.
 */
public class TransformException extends ChainedException {

    public TransformException() {
        super();
    }

    public TransformException(String message) {
        super(message);
    }

    public TransformException(Throwable target, String message) {
        super(target, message);
    }
}
