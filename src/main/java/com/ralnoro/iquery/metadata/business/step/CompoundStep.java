package com.ralnoro.iquery.metadata.business.step;

/**
 * Steps joined by AND or OR.
 */
public class CompoundStep extends com.ralnoro.iquery.metadata.business.impl.AbstractModelItem implements StepInterface {
}
