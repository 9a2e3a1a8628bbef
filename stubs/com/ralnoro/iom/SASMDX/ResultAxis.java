/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASMDX;

/**
 * Stand-in type: an axis of a result. Its columns are the levels that the members of its tuples
 * are at, the shallowest of each hierarchy first; a tuple holds, for each hierarchy, the member's
 * ancestors at the axis's shallower levels and then the member, which spans the deeper columns.
 */
public final class ResultAxis implements org.omg.CORBA.portable.IDLEntity {
    /** 0 columns, 1 rows ..., -1 the slicer. */
    public int number;
    /** The dimension, hierarchy and level unique name of each column. */
    public String[] dimensions;
    public String[] hierarchies;
    public String[] levels;
    public TupleMember[][] tuples;
}
