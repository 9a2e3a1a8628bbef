package com.ralnoro.dataselectors.find;

import com.ralnoro.storage.olap.OLAPException;

import java.util.Map;

/**
 * The model of a find selector: it finds the next row, column or cell, from the current
 * one, whose text meets a condition.
 */
public interface FindSelectorInterface {

    /** Find type: the row headings. */
    public static final String FIND_ROWS = "1";
    /** Find type: the column headings. */
    public static final String FIND_COLUMNS = "2";
    /** Find type: the cells. */
    public static final String FIND_CELLS = "3";

    /** Condition: the text is the value (ignoring case). */
    public static final String CONDITION_EQUALS = "1";
    /** Condition: the text contains the value (ignoring case). */
    public static final String CONDITION_CONTAINS = "2";
    /** Condition: the text begins with the value (ignoring case). */
    public static final String CONDITION_STARTS_WITH = "3";

    /** Direction: onwards from the current position. */
    public static final String DIRECTION_NEXT = "1";
    /** Direction: backwards from the current position. */
    public static final String DIRECTION_PREVIOUS = "2";

    /** Sets the current row (0 based); the search starts after it. */
    public void setCurrentRow(int row);

    /**
     * The current row; find moves it to each row or cell it matches.
     */
    public int getCurrentRow();

    /** Sets the current column (0 based); the search starts after it. */
    public void setCurrentColumn(int column);

    /**
     * The current column; find moves it to each column or cell it matches. A cell match moves both
     * row and column.
     */
    public int getCurrentColumn();

    /**
     * Finds the next match, going round past the end, and makes it the current position.
     * @param findType FIND_ROWS, FIND_COLUMNS or FIND_CELLS
     * @param condition CONDITION_EQUALS, CONDITION_CONTAINS or CONDITION_STARTS_WITH (any
     *        other value: contains)
     * @param value the text to find
     * @param direction DIRECTION_NEXT or DIRECTION_PREVIOUS (any other value: next)
     * @return ROW_NUMBER and/or COLUMN_NUMBER (Integer) of the match; empty if none
     */
    public Map find(String findType, String condition, String value, String direction) throws OLAPException;
}
