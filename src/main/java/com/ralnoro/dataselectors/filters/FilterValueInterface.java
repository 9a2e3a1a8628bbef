package com.ralnoro.dataselectors.filters;

/**
 * A value of a filter test node: its native data, its formatted and unformatted forms and
 * its data type (the expression type of the value).
 */
public interface FilterValueInterface {

    Object getData();

    /**
     * The text shown to the user; Util uses it when the item has no formatter.
     */
    String getFormattedValue();

    Object getUnformattedValue();

    int getDataType();
}
