/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASMDX;

/** The shape of an open query's result set. */
public final class ResultSetType implements org.omg.CORBA.portable.IDLEntity {
    public static final int _ResultSetTypeMultidimensional = 0;
    public static final ResultSetType ResultSetTypeMultidimensional = new ResultSetType(0);
    public static final int _ResultSetTypeFlattened = 1;
    public static final ResultSetType ResultSetTypeFlattened = new ResultSetType(1);

    private final int value;

    private ResultSetType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public String toString() {
        return getClass().getName() + "(" + value + ")";
    }
}
