package com.ralnoro.datatypes;

import java.util.Locale;

/**
 * The type of the values of a prompt or value provider: its SQL type (java.sql.Types), the class
 * of its values, how a value is shown and copied.
 */
public interface DataTypeInterface {

    /** The SQL type (java.sql.Types) of the values. */
    int getSQLType();

    /** The class of the values. */
    Class getValueClass();

    /** The SQL type (java.sql.Types) that expressions using these values have. */
    default int getExpressionUsage() {
        // By default, expressions have the values' own SQL type; CollectionType overrides this.
        return getSQLType();
    }

    /** The text shown for a value in the locale; empty for null. */
    default String getDisplayString(Object value, Locale locale) {
        return value == null ? "" : value.toString();
    }

    /** A copy of the value that can be changed without changing the value. */
    default Object copyValue(Object value, Locale locale) {
        // The default returns the same object, so types whose values can change override it, as
        // DateType does.
        return value;
    }

    /** True when the value is of this type (null is). */
    default boolean isValidValue(Object value) {
        // Null passes for every type.
        return value == null || getValueClass().isInstance(value);
    }
}
