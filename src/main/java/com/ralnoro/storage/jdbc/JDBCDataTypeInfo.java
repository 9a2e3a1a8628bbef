package com.ralnoro.storage.jdbc;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Names of the JDBC data type codes of {@link java.sql.Types}.
 */
public class JDBCDataTypeInfo {

    /**
     * Maps each type code (Integer) to the name of its constant in java.sql.Types.
     */
    private static final Map TYPE_NAMES = new HashMap();

    static {
        Field[] fields = Types.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            // Only the static int fields are type codes. If two constants shared a code, the one
            // read last would keep it.
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                try {
                    TYPE_NAMES.put(Integer.valueOf(field.getInt(null)), field.getName());
                } catch (IllegalAccessException e) {
                    // public constants of java.sql.Types are always readable
                }
            }
        }
    }

    private JDBCDataTypeInfo() {
    }

    /**
     * Returns the name of a JDBC type code, such as "CHAR" for 1, or the code itself
     * as text when it is not one of {@link java.sql.Types}.
     */
    public static String getJDBCTypeString(int jdbcType) {
        String name = (String) TYPE_NAMES.get(Integer.valueOf(jdbcType));
        // An unknown code gives its number as text, for example 9999 gives "9999".
        return name != null ? name : String.valueOf(jdbcType);
    }
}
