package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.CascadableFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * A cascade rule of a query's prompts: the values of a prompt (the item) restrict the filters
 * and prompts that depend on it.
 */
public class CascadeRuleImpl {

    private final CascadeRuleItemImpl _item;
    /**
     * Dependent items may repeat. Dependent filters are kept free of duplicates.
     */
    private final List _dependentItems = new ArrayList();
    private final List _dependentFilters = new ArrayList();

    public CascadeRuleImpl(CascadeRuleItemImpl item) {
        _item = item;
    }

    public CascadeRuleItemImpl getItem() {
        return _item;
    }

    public void addDependentItem(CascadeRuleItemImpl item) {
        _dependentItems.add(item);
    }

    public void addDependentFilter(CascadableFilter filter) {
        // Uses equals, with a linear search.
        if (!_dependentFilters.contains(filter)) {
            _dependentFilters.add(filter);
        }
    }

    public List getDependentItems() {
        // Returns copies, so callers cannot change the rule's lists.
        return new ArrayList(_dependentItems);
    }

    public List getDependentFilters() {
        return new ArrayList(_dependentFilters);
    }
}
