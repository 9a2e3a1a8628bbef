package com.ralnoro.iquery.metadata.business.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list whose lookups (contains, indexOf, remove of an object) compare by identity (==)
 * rather than equals().
 */
public class IdentityList extends ArrayList {

    public IdentityList() {}

    public IdentityList(int initialCapacity) {
        super(initialCapacity);
    }

    public IdentityList(Collection c) {
        super(c);
    }

    /**
     * Two equal but distinct objects count as different entries; null is found only as null.
     */
    public int indexOf(Object o) {
        for (int i = 0; i < size(); i++) {
            if (get(i) == o) {
                return i;
            }
        }
        return -1;
    }

    public int lastIndexOf(Object o) {
        for (int i = size() - 1; i >= 0; i--) {
            if (get(i) == o) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    public boolean remove(Object o) {
        int i = indexOf(o);
        if (i >= 0) {
            // i is an int, so this calls remove(int), not this method again.
            remove(i);
            return true;
        }
        return false;
    }

    /** Adds the object unless this list already holds that very object. */
    public boolean addIfAbsent(Object o) {
        // Runs in linear time, like every lookup here.
        if (contains(o)) {
            return false;
        }
        return add(o);
    }

    /** A plain list with the same entries. */
    public List toList() {
        // The copy compares by equals() again.
        return new ArrayList(this);
    }
}
