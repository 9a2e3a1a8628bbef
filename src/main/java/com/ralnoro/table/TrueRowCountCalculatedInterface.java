package com.ralnoro.table;

/**
 * A table model that can be told to count its rows exactly rather than as far as it has read.
 */
public interface TrueRowCountCalculatedInterface {

    /**
     * True asks for an exact count rather than the rows read so far.
     */
    void setTrueRowCountCalculated(boolean calculated);

    boolean isTrueRowCountCalculated();

    boolean isAccurateRowCountAvailable();
}
