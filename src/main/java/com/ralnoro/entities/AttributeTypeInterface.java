package com.ralnoro.entities;

/**
 * The type of an entity attribute: its name and its SQL type (java.sql.Types).
 */
public interface AttributeTypeInterface {

    /**
     * Compared together with the SQL type by AttributeType.equals.
     */
    String getName();

    /**
     * A java.sql.Types constant. AttributeTypeUtility checks and converts values by it.
     */
    int getSQLType();
}
