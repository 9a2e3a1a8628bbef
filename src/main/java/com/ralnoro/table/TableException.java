package com.ralnoro.table;

/**
 * Thrown when a table model cannot give what was asked of it.
 */
public class TableException extends Exception {

    /**
     * This is a checked exception, so callers must catch it or declare it.
     */
    public TableException() {
        super();
    }

    public TableException(String message) {
        super(message);
    }
}
