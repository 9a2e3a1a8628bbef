package com.ralnoro.dataselectors.filters;

import java.util.List;

/**
 * The values that a filter item offers, retrieved in pieces: the first values, then the next
 * ones while more are left.
 */
public interface FilterValuesInterface {

    /** The first values; a threshold of 0 or less reads them all. */
    List getFirstValues(long threshold) throws DataRetrievalError;

    /**
     * The values after the ones read so far; call it while hasMoreValues is true.
     */
    List getNextValues(long threshold) throws DataRetrievalError;

    boolean hasMoreValues();

    String getListLabel();
}
