package com.ralnoro.iquery.metadata.business.impl;

/**
 * Finds the joins that connect the data sources a query needs.
 */
public class JoinPathGeneratorImpl implements com.ralnoro.iquery.metadata.business.JoinPathGenerator {
}
