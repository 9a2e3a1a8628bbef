package com.ralnoro.iquery.metadata.business;

/**
 * The prefilters of an information map, per data source: a rule of the map that its general
 * filter set or a permission condition (by the rule's ID) puts in force.
 */
public interface FilterSet extends BusinessRule {

    /**
     * The prefilters that the set holds for the member.
     */
    FilterSetRuleItems getFilterSetRuleItems(FilterSetMember member);
}
