package com.ralnoro.iquery.execution.instructions;

/**
 * Options of a tabular run: whether values are read formatted, and the most rows read
 * (0 for all).
 */
public class ExecutionOptions {

    /**
     * Defaults to false: values are read unformatted unless set.
     */
    private boolean _formatted;

    /**
     * 0 or a negative value means no row limit.
     */
    private int _maxRows;

    public ExecutionOptions() {
    }

    public ExecutionOptions(boolean formatted) {
        _formatted = formatted;
    }

    public boolean isFormatted() {
        return _formatted;
    }

    public void setFormatted(boolean formatted) {
        _formatted = formatted;
    }

    public int getMaxRows() {
        return _maxRows;
    }

    public void setMaxRows(int maxRows) {
        _maxRows = maxRows;
    }

    public String toString() {
        return "ExecutionOptions[formatted=" + _formatted + ", maxRows=" + _maxRows + "]";
    }
}
