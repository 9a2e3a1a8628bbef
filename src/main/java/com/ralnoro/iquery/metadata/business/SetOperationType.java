package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;

/**
 * The set operations that combine the rows of several data selections.
 * The persistent form of each constant is its name; read with a space for the underscore it is
 * the SQL keyword of the operation.
 */
public class SetOperationType extends AbstractEnumerationObject {

    public static final SetOperationType UNION = new SetOperationType("UNION");
    public static final SetOperationType UNION_ALL = new SetOperationType("UNION_ALL");
    public static final SetOperationType INTERSECT = new SetOperationType("INTERSECT");
    public static final SetOperationType EXCEPT = new SetOperationType("EXCEPT");

    private SetOperationType(String type) {
        // Each constant uses its own string as both name and persistent form; its bundle key is,
        // for example, "SetOperationType.UNION_ALL.txt".
        super("SetOperationType." + type + ".txt", type, type);
    }
}
