package com.ralnoro.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Makes the lists that the code fills.
 */
public final class ListFactory {

    private ListFactory() {
    }

    public static List newList() {
        return new ArrayList();
    }

    public static List newList(int initialCapacity) {
        // A negative capacity becomes 0, because ArrayList rejects a negative capacity.
        return new ArrayList(Math.max(0, initialCapacity));
    }

    /** Returns a new list holding the elements of the collection (none when it is null). */
    public static List newList(Collection elements) {
        // The list is a new copy, so later changes to the list and to the collection do not affect
        // each other.
        return elements == null ? new ArrayList() : new ArrayList(elements);
    }
}
