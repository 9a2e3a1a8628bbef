package com.ralnoro.util.transforms;

/**
 * Turns an object into another (a tree into a filter, a value into its text, ...).
 */
public interface TransformInterface {

    /**
     * What null gives is up to each transform; some return null, some an empty Vector.
     */
    Object transform(Object item) throws TransformException;
}
