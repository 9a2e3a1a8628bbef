package com.ralnoro.iquery.metadata.business.step.olap;

/**
 * A range of time members.
 */
public class DataItemTimeRangeFilter extends DataItemTimeFilter {
}
