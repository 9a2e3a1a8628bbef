/*
 * Holds one shared AttributeType per common kind and hands them out by name and SQL type. A fresh
 * instance is created only when no shared one matches.
 */
package com.ralnoro.entities;

import java.sql.Types;

/**
 * The common attribute types, and the one for an SQL type.
 */
public final class AttributeTypeFactory {

    public static final AttributeType STRING_ATTRIBUTE_TYPE = new AttributeType("String", Types.VARCHAR);
    public static final AttributeType DOUBLE_ATTRIBUTE_TYPE = new AttributeType("Double", Types.DOUBLE);
    public static final AttributeType INTEGER_ATTRIBUTE_TYPE = new AttributeType("Integer", Types.INTEGER);
    public static final AttributeType DATE_ATTRIBUTE_TYPE = new AttributeType("Date", Types.DATE);
    public static final AttributeType TIME_ATTRIBUTE_TYPE = new AttributeType("Time", Types.TIME);
    public static final AttributeType TIMESTAMP_ATTRIBUTE_TYPE = new AttributeType("Timestamp", Types.TIMESTAMP);
    public static final AttributeType BOOLEAN_ATTRIBUTE_TYPE = new AttributeType("Boolean", Types.BOOLEAN);
    public static final AttributeType OBJECT_ATTRIBUTE_TYPE = new AttributeType("Object", Types.JAVA_OBJECT);
    /**
     * Color shares VARCHAR with String, so the two differ only by name.
     */
    public static final AttributeType COLOR_ATTRIBUTE_TYPE = new AttributeType("Color", Types.VARCHAR);

    /**
     * Search order for getAttributeType. With a null name the first entry having the code wins, so
     * VARCHAR gives String, never Color.
     */
    private static final AttributeType[] ALL = {STRING_ATTRIBUTE_TYPE, DOUBLE_ATTRIBUTE_TYPE, INTEGER_ATTRIBUTE_TYPE,
        DATE_ATTRIBUTE_TYPE, TIME_ATTRIBUTE_TYPE, TIMESTAMP_ATTRIBUTE_TYPE, BOOLEAN_ATTRIBUTE_TYPE, OBJECT_ATTRIBUTE_TYPE,
        COLOR_ATTRIBUTE_TYPE};

    private AttributeTypeFactory() {
    }

    /** The common type of the name and SQL type, else a new one. */
    public static AttributeType getAttributeType(String name, int sqlType) {
        for (int i = 0; i < ALL.length; i++) {
            // Example: ("Double", Types.DOUBLE) returns the shared DOUBLE_ATTRIBUTE_TYPE, while
            // ("Money", Types.DOUBLE) matches nothing and falls through.
            if (ALL[i].getSQLType() == sqlType && (name == null || ALL[i].getName().equals(name))) {
                return ALL[i];
            }
        }
        // A null name becomes "Object" in the new type, whatever the code.
        return new AttributeType(name == null ? "Object" : name, sqlType);
    }
}
