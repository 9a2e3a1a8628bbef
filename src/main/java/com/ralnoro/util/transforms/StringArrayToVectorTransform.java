package com.ralnoro.util.transforms;

import java.util.Vector;

/**
 * Turns an array of strings into a Vector holding them in order; null gives an empty Vector.
 */
public class StringArrayToVectorTransform implements TransformInterface {

    public Object transform(Object item) {
        Vector vector = new Vector();
        // Any object array is taken, not only strings. Any other non-null item becomes a
        // one-element Vector.
        if (item instanceof Object[]) {
            Object[] items = (Object[]) item;
            for (int i = 0; i < items.length; i++) {
                vector.add(items[i]);
            }
        } else if (item != null) {
            vector.add(item);
        }
        return vector;
    }
}
