package com.ralnoro.dataselectors.filters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the filter item lists: the items in a list, and a lookup from the native objects
 * (data items, expressions) to their items.
 */
public abstract class AbstractFilterItemListBase extends ArrayList implements FilterItemListInterface, FilterItemLookupInterface {

    /**
     * Keys are the native objects, so their equals and hashCode decide which item a lookup finds.
     */
    protected Map _filterItemLookup = new HashMap();

    public List getFilterItemList() {
        return this;
    }

    public void addFilterItemToLookup(Object nativeObject, FilterItemInterface item) {
        _filterItemLookup.put(nativeObject, item);
    }

    public FilterItemInterface lookupFilterItem(Object nativeObject) {
        // A null key never reaches the map; an object with no recorded item also gives null.
        return nativeObject == null ? null : (FilterItemInterface) _filterItemLookup.get(nativeObject);
    }

    /** Fills the list (and the lookup) from the filterable items of the factory. */
    protected void readFilterItems(FilterObjectFactoryInterface factory, boolean includeBaseModels) {
        // List and lookup are both emptied first, so a second read replaces the items rather than
        // appending to them.
        clear();
        _filterItemLookup.clear();
        // A factory of any other kind leaves the list and the lookup empty.
        if (factory instanceof BaseFilterObjectFactory) {
            // The factory is given the lookup map itself along with the flag.
            addAll(((BaseFilterObjectFactory) factory).getFilterableItems(includeBaseModels, _filterItemLookup));
        }
    }
}
