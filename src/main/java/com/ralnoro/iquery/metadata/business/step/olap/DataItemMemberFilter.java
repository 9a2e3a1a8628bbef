package com.ralnoro.iquery.metadata.business.step.olap;

/**
 * A data item's filter on members.
 */
public class DataItemMemberFilter extends BaseFilter {
}
