package com.ralnoro.dataselectors.filters;

/**
 * An item that filters can be set on (a query or an OLAP data item) with its filter model.
 */
public class DefaultFilterableItem implements FilterableItemInterface {

    private final String label;
    private final String description;
    private final Object filterableItem;
    private final AdvancedFilterModelInterface filterModel;

    public DefaultFilterableItem(String label, String description, Object filterableItem, AdvancedFilterModelInterface filterModel) {
        this.label = label;
        this.description = description;
        this.filterableItem = filterableItem;
        // The filter model may be null; the other methods allow for that.
        this.filterModel = filterModel;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public Object getFilterableItem() {
        return filterableItem;
    }

    public AdvancedFilterModelInterface getFilterModel() {
        return filterModel;
    }

    /** Removes all the test nodes of the item's filter model. */
    public void clearFilter() {
        // With no model there is nothing to clear, so the call does nothing.
        if (filterModel != null) {
            filterModel.clear();
        }
    }

    /**
     * The item is shown by its label alone.
     */
    public String toString() {
        return label;
    }
}
