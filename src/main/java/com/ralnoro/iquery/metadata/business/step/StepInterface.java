package com.ralnoro.iquery.metadata.business.step;

/**
 * A step (filter, rank, navigation) applied to a data item or query.
 */
public interface StepInterface {
}
