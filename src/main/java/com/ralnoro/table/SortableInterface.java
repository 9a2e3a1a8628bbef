package com.ralnoro.table;

/**
 * A table model that can sort its rows by columns; a direction is 0 ascending, 1 descending.
 */
public interface SortableInterface {

    /**
     * columnNames and direction are parallel arrays: direction[i] (0 or 1) applies to
     * columnNames[i].
     */
    void sort(String[] columnNames, int[] direction) throws SortException;

    boolean isColumnSortable(String columnName);

    boolean isSortAllowed();

    void setSortAllowed(boolean sortAllowed);

    String[] getSortedColumns();

    int[] getSortedDirections();
}
