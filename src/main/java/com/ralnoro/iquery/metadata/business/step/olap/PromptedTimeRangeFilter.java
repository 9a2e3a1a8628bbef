package com.ralnoro.iquery.metadata.business.step.olap;

/**
 * A time range filter whose range comes from a prompt.
 */
public class PromptedTimeRangeFilter extends DataItemTimeRangeFilter {
}
