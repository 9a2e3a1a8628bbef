package com.ralnoro.storage.valueprovider;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The form in which a value provider returns its values: a list, a tree, or a tree where there
 * are levels and else a list.
 */
public final class ValueType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final ValueType LIST = new ValueType("LIST");
    public static final ValueType TREE = new ValueType("TREE");
    public static final ValueType TREETHENLIST = new ValueType("TREETHENLIST");

    private final String name;

    private ValueType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The constant of the name, or null. */
    public static ValueType valueOf(String name) {
        // Names are compared exactly, so case counts. An unknown name or null gives null.
        return LIST.name.equals(name) ? LIST : TREE.name.equals(name) ? TREE
                : TREETHENLIST.name.equals(name) ? TREETHENLIST : null;
    }

    /**
     * Deserialization would otherwise create a new instance. Returning the matching constant keeps
     * == comparisons with LIST, TREE and TREETHENLIST true after a round trip.
     */
    private Object readResolve() throws ObjectStreamException {
        return valueOf(name);
    }

    public String toString() {
        return name;
    }
}
