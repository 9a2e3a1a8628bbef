/*
 * An immutable pair of a type name and a java.sql.Types code.
 */
package com.ralnoro.entities;

import java.io.Serializable;

/**
 * An attribute type of a name and an SQL type (java.sql.Types). Two are equal when both are.
 */
public class AttributeType implements AttributeTypeInterface, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final int sqlType;

    public AttributeType(String name, int sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    public int getSQLType() {
        return sqlType;
    }

    public boolean equals(Object o) {
        // Accepts any AttributeTypeInterface with the same code and name. String.valueOf lets two
        // null names match instead of failing.
        return o instanceof AttributeTypeInterface && sqlType == ((AttributeTypeInterface) o).getSQLType()
            && String.valueOf(name).equals(String.valueOf(((AttributeTypeInterface) o).getName()));
    }

    public int hashCode() {
        // Only the code is hashed, which stays consistent with equals.
        return sqlType;
    }

    public String toString() {
        return name;
    }
}
