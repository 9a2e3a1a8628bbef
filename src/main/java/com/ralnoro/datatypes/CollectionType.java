/*
 * Describes values that are collections of one element type: the SQL type is ARRAY, the value
 * class is Collection and the expression usage comes from the element type. Showing and copying a
 * value go element by element through the element type. A value that is not a Collection is passed
 * to the element type for display, or returned unchanged when copied.
 */
package com.ralnoro.datatypes;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Collections of values of an element type (such as several OLAP members).
 */
public class CollectionType implements DataTypeInterface {

    /**
     * A shared instance whose elements use OLAPMemberNameType.DEFAULT_INSTANCE.
     */
    public static final CollectionType DEFAULT_INSTANCE_OLAPMEMBER = new CollectionType(OLAPMemberNameType.DEFAULT_INSTANCE);

    private final DataTypeInterface elementType;

    public CollectionType(DataTypeInterface elementType) {
        this.elementType = elementType;
    }

    public DataTypeInterface getElementType() {
        return elementType;
    }

    public int getSQLType() {
        return Types.ARRAY;
    }

    public int getExpressionUsage() {
        return elementType.getExpressionUsage();
    }

    public Class getValueClass() {
        return Collection.class;
    }

    /** Shows the elements, separated by commas. */
    public String getDisplayString(Object value, Locale locale) {
        // A single value outside a collection, null included, is shown as one element would be.
        if (!(value instanceof Collection)) {
            return elementType.getDisplayString(value, locale);
        }
        // For example, elements a, b and c give "a, b, c", and an empty collection gives "".
        StringBuffer sb = new StringBuffer();
        for (Iterator it = ((Collection) value).iterator(); it.hasNext();) {
            sb.append(elementType.getDisplayString(it.next(), locale));
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /** Copies the collection and each of its elements. */
    public Object copyValue(Object value, Locale locale) {
        // A non-collection value is returned as is and not passed to elementType.copyValue.
        if (!(value instanceof Collection)) {
            return value;
        }
        // The copy is always an ArrayList in iteration order, so a Set comes back as a List.
        List copy = new ArrayList();
        for (Iterator it = ((Collection) value).iterator(); it.hasNext();) {
            copy.add(elementType.copyValue(it.next(), locale));
        }
        return copy;
    }
}
