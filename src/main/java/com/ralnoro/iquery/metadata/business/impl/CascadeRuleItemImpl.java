package com.ralnoro.iquery.metadata.business.impl;

/**
 * An item of a cascade rule.
 */
public class CascadeRuleItemImpl {
}
