package com.ralnoro.iquery.metadata.business.impl.security;

/**
 * Security filters for the tables a query reads.
 */
public interface DataSecurityInterface {
}
