package com.ralnoro.iquery.metadata.impl;

/**
 * Base of the expressions of a model.
 */
public abstract class AbstractExpression extends com.ralnoro.iquery.metadata.business.impl.AbstractModelItem {
}
