package com.ralnoro.iquery.metadata.business.step.olap;

/**
 * Base of the OLAP filter steps.
 */
public abstract class BaseFilter extends com.ralnoro.iquery.metadata.business.impl.AbstractModelItem implements com.ralnoro.iquery.metadata.business.step.StepFilterInterface {
}
