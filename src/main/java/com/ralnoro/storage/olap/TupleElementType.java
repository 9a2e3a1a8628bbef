package com.ralnoro.storage.olap;

/** The kinds of tuple elements: a member, a measure, a total or a subtotal. */
public final class TupleElementType {

    public static final TupleElementType MEMBER = new TupleElementType("MEMBER");
    public static final TupleElementType MEASURE = new TupleElementType("MEASURE");
    public static final TupleElementType TOTAL = new TupleElementType("TOTAL");
    public static final TupleElementType SUBTOTAL = new TupleElementType("SUBTOTAL");

    private final String name;

    /**
     * The private constructor keeps these four as the only instances, so types can be compared
     * with ==.
     */
    private TupleElementType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
