package com.ralnoro.datatypes;

import java.util.List;
import java.util.Locale;

/**
 * The type of ranges of values of an element type: a value is a list (or array) of the start and
 * the end of the range.
 */
public abstract class BaseRangeDataType implements DataTypeInterface {

    private final DataTypeInterface elementType;

    protected BaseRangeDataType(DataTypeInterface elementType) {
        this.elementType = elementType;
    }

    public DataTypeInterface getElementType() {
        return elementType;
    }

    /**
     * The element's SQL type; a date range reports Types.DATE.
     */
    public int getSQLType() {
        return elementType.getSQLType();
    }

    public Class getValueClass() {
        // Values are lists, though isValidValue and getDisplayString also take two-element arrays.
        return List.class;
    }

    public boolean isValidValue(Object value) {
        // && binds before ||: null, a list of size 2, or an array of length 2. A three-element
        // list is not valid.
        return value == null || value instanceof List && ((List) value).size() == 2
            || value instanceof Object[] && ((Object[]) value).length == 2;
    }

    /** Shows the range as "start - end". */
    public String getDisplayString(Object value, Locale locale) {
        Object start;
        Object end;
        if (value instanceof List && ((List) value).size() == 2) {
            start = ((List) value).get(0);
            end = ((List) value).get(1);
        } else if (value instanceof Object[] && ((Object[]) value).length == 2) {
            start = ((Object[]) value)[0];
            end = ((Object[]) value)[1];
        } else {
            // Any other shape is shown as by the default: "" for null, otherwise toString().
            return DataTypeInterface.super.getDisplayString(value, locale);
        }
        // Each end is shown by the element type; for dates, a null start makes the text begin with
        // " - ".
        return elementType.getDisplayString(start, locale) + " - " + elementType.getDisplayString(end, locale);
    }
}
