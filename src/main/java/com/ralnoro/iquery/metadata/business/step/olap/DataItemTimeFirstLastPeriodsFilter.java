package com.ralnoro.iquery.metadata.business.step.olap;

/**
 * First or last n periods of a time level.
 */
public class DataItemTimeFirstLastPeriodsFilter extends DataItemTimeFilter {
}
