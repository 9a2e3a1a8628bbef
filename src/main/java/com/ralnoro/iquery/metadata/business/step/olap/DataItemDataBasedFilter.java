package com.ralnoro.iquery.metadata.business.step.olap;

/**
 * A data item's filter on data values.
 */
public class DataItemDataBasedFilter extends BaseFilter {
}
