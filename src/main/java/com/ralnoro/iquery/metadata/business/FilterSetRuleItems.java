package com.ralnoro.iquery.metadata.business;

import java.util.List;

/**
 * The prefilters that apply to a filter set member, to be combined with AND, or with OR for a union list.
 */
public interface FilterSetRuleItems extends BusinessModelObject {

    /** The filters (FilterItem). */
    List getList();

    /**
     * True when the filters are combined with OR rather than AND.
     */
    boolean isUnionList();

    int size();
}
