package com.ralnoro.table;

/**
 * Thrown when a table model cannot be sorted as asked.
 */
public class SortException extends TableException {

    /**
     * This extends TableException, so code that catches TableException also catches sort failures.
     */
    public SortException() {
        super();
    }

    public SortException(String message) {
        super(message);
    }
}
