/*
 * Text values, reported to SQL as VARCHAR with String as the value class; every other behavior
 * comes from the interface's default methods.
 */
package com.ralnoro.datatypes;

import java.sql.Types;

/**
 * Text values.
 */
public class StringType implements DataTypeInterface {

    public static final StringType DEFAULT_INSTANCE = new StringType();

    public int getSQLType() {
        return Types.VARCHAR;
    }

    public Class getValueClass() {
        return String.class;
    }

    public String toString() {
        return "StringType";
    }
}
