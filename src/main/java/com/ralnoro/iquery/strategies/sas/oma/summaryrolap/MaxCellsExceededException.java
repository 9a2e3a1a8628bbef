package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.generation2.GenerationException;

/**
 * Raised when a ROLAP result would hold more cells (row tuples times column
 * tuples) than allowed.
 */
public class MaxCellsExceededException extends GenerationException {

    /**
     * As a GenerationException, it travels through the same handlers as other generation failures.
     */
    public MaxCellsExceededException(String message) {
        super(message);
    }
}
