package com.ralnoro.iquery.metadata.business;

/**
 * The rule items of each member of a filter set.
 */
public interface FilterSetRules extends BusinessModelObject {

    /**
     * The rule items held for the member.
     */
    FilterSetRuleItems get(FilterSetMember member);

    void put(FilterSetMember member, FilterSetRuleItems items);

    boolean containsMember(FilterSetMember member);

    /**
     * The members that have rule items.
     */
    FilterSetMember[] getMembers();

    void clear();
}
