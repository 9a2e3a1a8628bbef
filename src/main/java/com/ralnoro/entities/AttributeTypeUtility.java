package com.ralnoro.entities;

import com.ralnoro.MissingValues;

import java.sql.Types;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * Checks and converts values of entity attributes by their type.
 */
public final class AttributeTypeUtility {

    private AttributeTypeUtility() {
    }

    /** True for the text of a special missing value (".", ".A" ... ".Z", "._"). */
    public static boolean isValidMissingValueString(Object value) {
        if (!(value instanceof String)) {
            return false;
        }
        String text = ((String) value).trim();
        // The text is trimmed, so " .A " counts. Only texts starting with "." are looked up at
        // all.
        return text.startsWith(".") && MissingValues.get(text) != null;
    }

    /** True when the type is the color type (colors are kept as text). */
    public static boolean isColorStringClass(AttributeTypeInterface type) {
        // VARCHAR alone is not enough, since String shares it. The name decides, in any case.
        return type != null && type.getSQLType() == Types.VARCHAR && "Color".equalsIgnoreCase(type.getName());
    }

    /**
     * True when the value suits the attribute: null, a missing value, or a value (or each value of
     * a collection) of the attribute's type. An unsuitable value is false, or an
     * IllegalArgumentException when throwException is set.
     */
    public static boolean validateAttributeValue(Object value, AttributeDescriptorInterface descriptor, boolean throwException) {
        boolean valid = true;
        if (value instanceof Collection) {
            // Stops at the first unsuitable element. An empty collection is valid.
            for (Iterator it = ((Collection) value).iterator(); it.hasNext() && valid;) {
                valid = suits(it.next(), descriptor.getType());
            }
        } else {
            valid = suits(value, descriptor.getType());
        }
        if (!valid && throwException) {
            // The message shows the whole value (the collection, not the failing element) and the
            // attribute name.
            throw new IllegalArgumentException(MessageFormat.format(EntityRB.getStringResource("invalidValue.ex.txt"),
                new Object[] {value, descriptor.getName()}));
        }
        return valid;
    }

    private static boolean suits(Object value, AttributeTypeInterface type) {
        // Null, missing values and untyped descriptors always suit.
        if (value == null || value instanceof MissingValues || type == null) {
            return true;
        }
        switch (type.getSQLType()) {
            case Types.DOUBLE: case Types.FLOAT: case Types.REAL: case Types.NUMERIC: case Types.DECIMAL:
            case Types.INTEGER: case Types.SMALLINT: case Types.BIGINT: case Types.TINYINT:
                // Text suits when Double.parseDouble reads it, e.g. " 42 " or "1e3", ignoring
                // locale, so "1,5" fails. Integer types also accept "1.5".
                return value instanceof Number || parsesAsNumber(value);
            case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
                // Only Date objects; no text suits a date type.
                return value instanceof Date;
            case Types.BOOLEAN: case Types.BIT:
                // Only "true" or "false", in any case. "yes" or "1" fails.
                return value instanceof Boolean || "true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString());
            default:
                // Text, object and color types accept any value.
                return true;
        }
    }

    private static boolean parsesAsNumber(Object value) {
        try {
            // Double.parseDouble also accepts "NaN" and "Infinity".
            Double.parseDouble(value.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The value as the server keeps it for the type: numbers as Double, booleans as Boolean,
     * missing value texts as missing values, anything else as it is.
     */
    public static Object transformValueToSASFormat(Object value, AttributeTypeInterface type) {
        if (value == null || type == null) {
            return value;
        }
        // Runs before the type switch, so ".A" becomes a missing value for every type, text types
        // included.
        if (isValidMissingValueString(value)) {
            return MissingValues.get(value);
        }
        switch (type.getSQLType()) {
            case Types.DOUBLE: case Types.FLOAT: case Types.REAL: case Types.NUMERIC: case Types.DECIMAL:
            case Types.INTEGER: case Types.SMALLINT: case Types.BIGINT: case Types.TINYINT:
                if (value instanceof Number) {
                    // Integer types become Double too, e.g. Integer 3 becomes 3.0.
                    return Double.valueOf(((Number) value).doubleValue());
                }
                // Text that does not parse is returned unchanged, not rejected.
                return parsesAsNumber(value) ? Double.valueOf(value.toString().trim()) : value;
            case Types.BOOLEAN: case Types.BIT:
                // Boolean.valueOf is true only for "true" in any case; "yes" becomes false.
                return value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim());
            default:
                return value;
        }
    }
}
