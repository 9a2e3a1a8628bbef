package com.ralnoro.dataselectors.filters;

import java.util.List;

import javax.swing.ListModel;

/**
 * A list of filterable items (the query, or each OLAP data item), each with its own filter
 * model.
 */
public interface FilterableListModelInterface extends ListModel {

    /** The items (FilterableItemInterface) in their order. */
    List getFilterableItems();

    boolean commitChanges();

    void cancel();

    /**
     * Removes the filters of the item at index and leaves the other items' filters alone.
     */
    void clearFilter(int index);

    void clearAll();
}
