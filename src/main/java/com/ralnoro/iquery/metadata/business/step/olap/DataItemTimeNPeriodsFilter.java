package com.ralnoro.iquery.metadata.business.step.olap;

/**
 * N periods back or forward from a member.
 */
public class DataItemTimeNPeriodsFilter extends DataItemTimeFilter {
}
