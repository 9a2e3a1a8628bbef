package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;

import java.util.Enumeration;

/**
 * The set operations that combine the rows of several data selections.
 * The persistent form of each constant is its name; read with a space for the underscore it is
 * the SQL keyword of the operation.
 */
public class SetOperationType extends AbstractEnumerationObject {

    /**
     * Must be declared before the constants: static initializers run in textual order.
     */
    private static AbstractEnumerationObject[] ALL_DEFINED = new AbstractEnumerationObject[0];

    public static final SetOperationType UNION = new SetOperationType("UNION");
    public static final SetOperationType UNION_ALL = new SetOperationType("UNION_ALL");
    public static final SetOperationType INTERSECT = new SetOperationType("INTERSECT");
    public static final SetOperationType EXCEPT = new SetOperationType("EXCEPT");

    private SetOperationType(String type) {
        super("SetOperationType." + type + ".txt", type, type);
    }

    protected void registerInstance() {
        AbstractEnumerationObject[] t = new AbstractEnumerationObject[ALL_DEFINED.length + 1];
        System.arraycopy(ALL_DEFINED, 0, t, 0, ALL_DEFINED.length);
        t[ALL_DEFINED.length] = this;
        ALL_DEFINED = t;
    }

    public static Enumeration enumeration() {
        return new AEOEnumerator(ALL_DEFINED);
    }

    public Enumeration enumerateSiblings() {
        return enumeration();
    }
}
