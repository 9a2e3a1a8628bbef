package com.ralnoro.table;

/**
 * A table model whose columns can be moved.
 */
public interface MoveColumnInterface {

    /**
     * isColumnMoveAllowed answers for the same pair of indexes.
     */
    void moveColumn(int columnIndex, int newIndex);

    boolean isColumnMoveAllowed(int columnIndex, int newIndex);
}
