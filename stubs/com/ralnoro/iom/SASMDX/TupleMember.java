/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASMDX;

/** Stand-in type: an element of a tuple of a result's axis. */
public final class TupleMember implements org.omg.CORBA.portable.IDLEntity {
    public String uniqueName;
    public String caption;
    public String level;
    public int levelDepth;
    public int childCount;
    public boolean measure;
    /** The number of the axis's columns the element covers. */
    public int span;
    /** True for an ancestor that stands before its descendant in the tuple. */
    public boolean drilledDown;
    /** True when the tuple before has the same elements up to this one: it goes on with them. */
    public boolean contextual;
    /** The member properties that the statement asked for (DIMENSION PROPERTIES), with their values. */
    public String[] propertyNames;
    public String[] propertyValues;
}
