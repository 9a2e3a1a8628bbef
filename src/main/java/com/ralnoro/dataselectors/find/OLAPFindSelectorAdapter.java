/*
 * Searches an OLAP result set for the next row heading, column heading or cell whose text meets a
 * condition, starting after the current position and wrapping at the ends. find steps by +1 or -1
 * with floorMod, visiting each position once and the starting one last; on a match it moves the
 * current position there. Rows are the tuples of axis 1 and columns those of axis 0, and an absent
 * axis counts as one tuple. Cells are fetched in one call and indexed row-major.
 */
package com.ralnoro.dataselectors.find;

import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The find selector model of an OLAP result set: row headings are the tuples of axis 1,
 * column headings those of axis 0 (a tuple matches when one of its members' labels does),
 * and the cells are searched by their formatted values, row by row.
 */
public class OLAPFindSelectorAdapter implements FindSelectorInterface {

    private final OLAPDataSetInterface dataSet;
    /**
     * Zero based and changed only by a match or a setter; values out of range are not rejected,
     * and floorMod in find wraps them back in.
     */
    private int currentRow;
    private int currentColumn;

    public OLAPFindSelectorAdapter(OLAPDataSetInterface dataSet) {
        this.dataSet = dataSet;
    }

    public void setCurrentRow(int row) {
        currentRow = row;
    }

    public int getCurrentRow() {
        return currentRow;
    }

    public void setCurrentColumn(int column) {
        currentColumn = column;
    }

    public int getCurrentColumn() {
        return currentColumn;
    }

    public Map find(String findType, String condition, String value, String direction) throws OLAPException {
        Map result = new HashMap();
        // Any direction other than DIRECTION_PREVIOUS, null included, searches forwards.
        int step = DIRECTION_PREVIOUS.equals(direction) ? -1 : 1;
        int rows = tupleCount(1);
        int columns = tupleCount(0);
        if (FIND_ROWS.equals(findType)) {
            // i runs from 1 to rows, so the current row is checked last. For example, with 4 rows,
            // currentRow 1 and previous, the order is 0, 3, 2, 1; with 0 rows the loop does not
            // run.
            for (int i = 1; i <= rows; i++) {
                // floorMod keeps negative sums in range: floorMod(-1, 4) is 3, while -1 % 4 would
                // be -1.
                int row = Math.floorMod(currentRow + i * step, rows);
                if (tupleMatches(1, row, condition, value)) {
                    currentRow = row;
                    result.put("ROW_NUMBER", Integer.valueOf(row));
                    break;
                }
            }
        } else if (FIND_COLUMNS.equals(findType)) {
            for (int i = 1; i <= columns; i++) {
                int column = Math.floorMod(currentColumn + i * step, columns);
                if (tupleMatches(0, column, condition, value)) {
                    currentColumn = column;
                    result.put("COLUMN_NUMBER", Integer.valueOf(column));
                    break;
                }
            }
        } else {
            // Computed as a long so that rows * columns cannot overflow int.
            long cells = (long) rows * columns;
            if (cells > 0) {
                String[] texts = dataSet.getFormattedCells(0, cells - 1);
                // Row-major start index: currentRow 2, columns 3 and currentColumn 1 give 7.
                long start = (long) currentRow * columns + currentColumn;
                for (long i = 1; i <= cells; i++) {
                    long cell = Math.floorMod(start + i * step, cells);
                    // A null array, or an index past its end, skips that cell instead of failing.
                    if (texts != null && cell < texts.length && matches(texts[(int) cell], condition, value)) {
                        // Turns the index back into a position: cell 7 with 3 columns gives row 2,
                        // column 1.
                        currentRow = (int) (cell / columns);
                        currentColumn = (int) (cell % columns);
                        result.put("ROW_NUMBER", Integer.valueOf(currentRow));
                        result.put("COLUMN_NUMBER", Integer.valueOf(currentColumn));
                        break;
                    }
                }
            }
        }
        // Empty when nothing matched, and the current position is then left as it was.
        return result;
    }

    /** The number of tuples of the axis; 1 for an axis the result set does not have. */
    private int tupleCount(int axisNumber) throws OLAPException {
        AxisInterface axis = axis(axisNumber);
        // With one axis, the single column keeps the cell search working; row or column search on
        // the absent axis finds nothing because tupleMatches returns false.
        return axis == null ? 1 : axis.getTupleCount();
    }

    private AxisInterface axis(int axisNumber) throws OLAPException {
        // Axes are matched by their axis number, not by their place in the array, and are read
        // again on each call, once for every tuple tested.
        AxisInterface[] axes = dataSet.getResultSetMetadata().getAxes(0, -1);
        for (int i = 0; axes != null && i < axes.length; i++) {
            if (axes[i].getAxisNumber() == axisNumber) {
                return axes[i];
            }
        }
        return null;
    }

    private boolean tupleMatches(int axisNumber, int tuple, String condition, String value) throws OLAPException {
        AxisInterface axis = axis(axisNumber);
        if (axis == null) {
            return false;
        }
        // A tuple matches when any one of its members' labels matches.
        TupleElementInterface[] elements = axis.getTuple(tuple).getElements(0, -1);
        for (int i = 0; elements != null && i < elements.length; i++) {
            if (matches(elements[i].getLabel(), condition, value)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the text meets the condition, ignoring case. */
    static boolean matches(String text, String condition, String value) {
        // A null text or value never matches, so a null search value finds nothing.
        if (text == null || value == null) {
            return false;
        }
        // Both sides are trimmed, and Locale.ROOT makes the case folding independent of the
        // default locale.
        String t = text.trim().toLowerCase(Locale.ROOT);
        String v = value.trim().toLowerCase(Locale.ROOT);
        if (CONDITION_EQUALS.equals(condition)) {
            return t.equals(v);
        } else if (CONDITION_STARTS_WITH.equals(condition)) {
            return t.startsWith(v);
        }
        // Any other condition, null included, means contains; a blank value then matches every
        // non-null text.
        return t.indexOf(v) >= 0;
    }
}
