package com.ralnoro.table;

/**
 * A table model that says how each column is aligned (a SwingConstants value).
 */
public interface ColumnAlignmentInterface {

    /**
     * Returns the SwingConstants alignment of the column at that index.
     */
    int getColumnAlignment(int columnIndex);
}
