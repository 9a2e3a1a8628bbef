package com.ralnoro.iquery.metadata.business.step.olap;

/**
 * N parallel periods.
 */
public class DataItemTimeNParallelPeriodsFilter extends DataItemTimeFilter {
}
