package com.ralnoro.iquery.metadata.business.step.olap;

/**
 * Holds and orders the steps of a data item or query.
 */
public class StepManager {
}
