package com.ralnoro.iquery.metadata.business.step;

/**
 * A step that filters members.
 */
public interface StepFilterInterface extends StepInterface {
}
