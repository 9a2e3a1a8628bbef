/*
 * Names an OLAP level by its dimension, hierarchy and level, and cannot be changed after
 * construction. equals and hashCode both work on the bracketed text form.
 */
package com.ralnoro.rpf.data;

/**
 * A level of an OLAP hierarchy, named by its dimension, hierarchy and level names.
 */
public class Level {

    private final String dimension;
    private final String hierarchy;
    private final String level;

    public Level(String dimension, String hierarchy, String level) {
        this.dimension = dimension;
        this.hierarchy = hierarchy;
        this.level = level;
    }

    public String getDimension() {
        return dimension;
    }

    public String getHierarchy() {
        return hierarchy;
    }

    public String getLevel() {
        return level;
    }

    /**
     * Two levels are equal when their text forms match; a null name prints as "null", so a null
     * part matches only another null part.
     */
    public boolean equals(Object o) {
        return o instanceof Level && toString().equals(o.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    /** Returns [dimension].[hierarchy].[level] */
    public String toString() {
        return "[" + dimension + "].[" + hierarchy + "].[" + level + "]";
    }
}
