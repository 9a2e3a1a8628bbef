/*
 * Holds one by-group row as two parallel string arrays of fixed, equal length, filled column by
 * column.
 */
package com.ralnoro.iquery.dataretrieval.convenience;

/** One row of by-group data: a value and a label for each by-group column. */
public class ByGroupRowData {

    private final String[] _values;

    private final String[] _labels;

    /**
     * Both arrays start with every entry null; an index outside 0 to columns-1 throws
     * ArrayIndexOutOfBoundsException in each getter and setter.
     */
    public ByGroupRowData(int columns) {
        _values = new String[columns];
        _labels = new String[columns];
    }

    public int getColumnCount() {
        return _values.length;
    }

    public String getValue(int column) {
        return _values[column];
    }

    public void setValue(String value, int column) {
        _values[column] = value;
    }

    public String getLabel(int column) {
        return _labels[column];
    }

    public void setLabel(String label, int column) {
        _labels[column] = label;
    }

    /**
     * Shows only the labels, e.g. "[Region, null]" when column 1 has no label yet.
     */
    public String toString() {
        return java.util.Arrays.asList(_labels).toString();
    }
}
