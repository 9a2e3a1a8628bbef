package com.ralnoro.dataselectors.filters;

/**
 * Finds the filter item made for a native object (a data item, an expression ...).
 */
public interface FilterItemLookupInterface {

    FilterItemInterface lookupFilterItem(Object nativeObject);
}
