package com.ralnoro.iquery.metadata.business.impl;

/**
 * A reference from one model to another (base) model.
 */
public abstract class AbstractModelReference extends AbstractModelItem {
}
