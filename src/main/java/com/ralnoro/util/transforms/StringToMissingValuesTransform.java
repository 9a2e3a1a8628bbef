package com.ralnoro.util.transforms;

import com.ralnoro.MissingValues;

/**
 * Turns the text of a missing value (".", ".A", ...) into the missing value; other values are
 * returned as they are.
 */
public class StringToMissingValuesTransform implements TransformInterface {

    public static final StringToMissingValuesTransform defaultInstance = new StringToMissingValuesTransform();

    public Object transform(Object item) {
        // Only text that starts with "." after trimming is looked up, so "1.5" stays a string.
        // Unrecognised text comes back unchanged.
        if (item instanceof String && ((String) item).trim().startsWith(".")) {
            MissingValues value = MissingValues.get(item);
            return value != null ? value : item;
        }
        return item;
    }
}
