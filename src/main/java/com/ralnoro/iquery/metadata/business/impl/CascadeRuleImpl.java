package com.ralnoro.iquery.metadata.business.impl;

/**
 * A cascade rule of a query's prompts.
 */
public class CascadeRuleImpl {
}
