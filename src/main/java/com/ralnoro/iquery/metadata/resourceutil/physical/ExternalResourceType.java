/*
 * A fixed, ordered set of resource kinds, each made once as a static constant. The constructor
 * adds each new instance to ALL and uses its position there as its order, so the order of
 * declaration is the resolution order. enumeration and values both read ALL, compareTo sorts by
 * that order, and getType reads a resource's kind from the resource itself.
 */
package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.physical.PhysicalResource;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * The kinds of external (physical) resources that a map refers to, from the outermost
 * container (a server) to the innermost item; the order is the order of resolution.
 */
public final class ExternalResourceType implements Comparable {

    /**
     * Must stay declared above the constants: static fields initialise in text order, so the
     * constructors would otherwise find ALL still null.
     */
    private static final Vector ALL = new Vector();

    /**
     * The orders follow declaration: Server 0, Library 1, Table 2, and so on to Measure 12.
     * Inserting or moving a constant shifts the order of every type after it.
     */
    public static final ExternalResourceType Server = new ExternalResourceType("Server");
    public static final ExternalResourceType Library = new ExternalResourceType("Library");
    public static final ExternalResourceType Table = new ExternalResourceType("Table");
    public static final ExternalResourceType Column = new ExternalResourceType("Column");
    public static final ExternalResourceType Key = new ExternalResourceType("Key");
    public static final ExternalResourceType Index = new ExternalResourceType("Index");
    public static final ExternalResourceType StoredProcess = new ExternalResourceType("StoredProcess");
    public static final ExternalResourceType OlapSchema = new ExternalResourceType("OlapSchema");
    public static final ExternalResourceType Cube = new ExternalResourceType("Cube");
    public static final ExternalResourceType Dimension = new ExternalResourceType("Dimension");
    public static final ExternalResourceType Hierarchy = new ExternalResourceType("Hierarchy");
    public static final ExternalResourceType Level = new ExternalResourceType("Level");
    public static final ExternalResourceType Measure = new ExternalResourceType("Measure");

    private final String _name;
    private final int _order;

    private ExternalResourceType(String name) {
        _name = name;
        // The size before the add is the index this instance is about to take, so order and
        // position in ALL always match.
        _order = ALL.size();
        ALL.add(this);
    }

    /** All types, from the outermost container to the innermost item. */
    public static Enumeration enumeration() {
        return ALL.elements();
    }

    public static List values() {
        return Collections.unmodifiableList(ALL);
    }

    /** The type of the resource; null for null. */
    public static ExternalResourceType getType(PhysicalResource resource) {
        return resource == null ? null : resource.getResourceType();
    }

    public int getOrder() {
        return _order;
    }

    public int compareTo(Object o) {
        // Orders lie between 0 and 12, so the difference cannot overflow; Table (2) against Column
        // (3) gives -1. An argument of another class throws ClassCastException, and a null
        // argument throws NullPointerException.
        return _order - ((ExternalResourceType)o)._order;
    }

    public String toString() {
        return _name;
    }
}
