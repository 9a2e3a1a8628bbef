package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.generation2.GenerationException;

/**
 * Raised when the axes of a ROLAP result would hold more tuples than allowed.
 */
public class MaxTuplesExceededException extends GenerationException {

    /**
     * As a GenerationException, it is caught with other generation failures.
     */
    public MaxTuplesExceededException(String message) {
        super(message);
    }
}
