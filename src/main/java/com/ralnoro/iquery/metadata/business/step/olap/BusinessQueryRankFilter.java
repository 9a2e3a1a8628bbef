package com.ralnoro.iquery.metadata.business.step.olap;

/**
 * A query-level rank filter.
 */
public class BusinessQueryRankFilter extends BaseFilter {
}
