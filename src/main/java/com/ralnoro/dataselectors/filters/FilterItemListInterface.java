package com.ralnoro.dataselectors.filters;

import java.util.List;

/**
 * The filter items that a filter model offers.
 */
public interface FilterItemListInterface extends List {

    /** The items (FilterItemInterface) in their order. */
    List getFilterItemList();
}
