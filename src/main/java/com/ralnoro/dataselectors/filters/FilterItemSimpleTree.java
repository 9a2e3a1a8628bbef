package com.ralnoro.dataselectors.filters;

import com.ralnoro.dataselectors.filters.tree.FilterItemToLogicTreeTransform;
import com.ralnoro.dataselectors.filters.tree.LogicTreeToFilterItemTransform;
import com.ralnoro.dataselectors.filters.tree.SimpleFilterLogicTree;
import com.ralnoro.dataselectors.filters.tree.SimpleFilterLogicTreeAdapter;
import com.ralnoro.iquery.metadata.business.FilterItem;

/**
 * The logic tree of a filter item, edited through its leaves and written back to a filter
 * item on commit.
 */
public class FilterItemSimpleTree extends SimpleFilterLogicTreeAdapter {

    private final boolean _enforceAsAllSameType;

    /**
     * The item list lets the item-to-tree transform find filter items; the tree-to-item transform
     * needs only the factory.
     */
    public FilterItemSimpleTree(FilterItem rootFilterItem, FilterItemListInterface filterItemList, boolean enforceAsAllSameType,
            FilterObjectFactoryInterface factory) {
        super(new SimpleFilterLogicTree(), new FilterItemToLogicTreeTransform(factory, filterItemList),
            new LogicTreeToFilterItemTransform(factory));
        _enforceAsAllSameType = enforceAsAllSameType;
        // setFilterObject runs last, after the flag is set, so anything it calls sees the final
        // value.
        setFilterObject(rootFilterItem);
    }

    /** True when all the leaves must test the same kind of item. */
    public boolean isEnforceAsAllSameType() {
        return _enforceAsAllSameType;
    }
}
