package com.ralnoro.iquery.metadata.business.impl;

/**
 * The cascade rules of a query.
 */
public class CascadeRuleSetImpl implements com.ralnoro.iquery.metadata.business.CascadeRuleSet {
}
