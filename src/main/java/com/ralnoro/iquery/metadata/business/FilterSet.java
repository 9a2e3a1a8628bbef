package com.ralnoro.iquery.metadata.business;

/**
 * The prefilters of an information map, per data source.
 */
public interface FilterSet extends BusinessModelObject {

    FilterSetRuleItems getFilterSetRuleItems(FilterSetMember member);
}
