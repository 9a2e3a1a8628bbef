package com.ralnoro.iquery.metadata.business.impl.security;

/**
 * Creates the data security implementation for a session.
 */
public interface DataSecurityFactoryInterface {
}
