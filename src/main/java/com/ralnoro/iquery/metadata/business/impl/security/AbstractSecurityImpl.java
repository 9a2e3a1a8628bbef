package com.ralnoro.iquery.metadata.business.impl.security;

/**
 * Common part of the data security implementations.
 */
public abstract class AbstractSecurityImpl extends com.ralnoro.iquery.metadata.impl.IQModelImplUtilities {
}
