package com.ralnoro.iquery.metadata.business.step.olap;

/**
 * A data item's filter on member properties.
 */
public class DataItemMemberPropertiesFilter extends BaseFilter {
}
