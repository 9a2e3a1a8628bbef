package com.ralnoro.iquery.util.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Makes the lists that the model uses: plain array lists, and copy-on-write lists for lists
 * that are handed out while they may be rebuilt.
 */
public final class ListUtils {

    private ListUtils() {
    }

    public static List newList() {
        return new ArrayList();
    }

    public static List newList(int initialSize) {
        return new ArrayList(initialSize);
    }

    /** A new list with the elements of the collection (an empty list for null). */
    public static List newList(Collection contents) {
        // A null collection gives an empty list, the same as newList().
        return contents == null ? new ArrayList() : new ArrayList(contents);
    }

    public static List newCOWList() {
        // Each change copies the array, so an iterator that has been handed out goes on over its
        // snapshot while the list is rebuilt.
        return new CopyOnWriteArrayList();
    }

    /** A new copy-on-write list; such a list takes no initial size, so the size is not used. */
    public static List newCOWList(int initialSize) {
        return new CopyOnWriteArrayList();
    }

    public static List newCOWList(Collection contents) {
        // A null collection gives an empty list.
        return contents == null ? new CopyOnWriteArrayList() : new CopyOnWriteArrayList(contents);
    }
}
