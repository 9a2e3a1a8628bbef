package com.ralnoro.iquery.metadata.business.step.olap;

/**
 * Base of a data item's time filters.
 */
public abstract class DataItemTimeFilter extends BaseFilter {
}
