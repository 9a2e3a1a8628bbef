package com.ralnoro.dataselectors.filters;

/**
 * An item that filters can be set on, with its label and its filter model.
 */
public interface FilterableItemInterface {

    String getLabel();

    String getDescription();

    Object getFilterableItem();

    /**
     * The model that holds the filters set on this item.
     */
    AdvancedFilterModelInterface getFilterModel();

    /** Removes the filters of the item. */
    void clearFilter();
}
