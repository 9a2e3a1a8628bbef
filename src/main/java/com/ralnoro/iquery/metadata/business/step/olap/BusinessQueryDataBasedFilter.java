package com.ralnoro.iquery.metadata.business.step.olap;

/**
 * A query-level filter on data values.
 */
public class BusinessQueryDataBasedFilter extends BaseFilter {
}
