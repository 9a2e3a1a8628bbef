package com.ralnoro.dataselectors.sort;

/**
 * The model of a sort selector: the items that can be sorted on, and the sorted items
 * with their directions (0 ascending, 1 descending) in sort order.
 */
public interface SortSelectorInterface {

    public Object[] getAllItems();

    public Object[] getHiddenAvailableItems();

    public Object[] getSortedItems();

    public void setSortedItems(Object[] items);

    /**
     * One direction per sorted item, at the same index.
     */
    public int[] getSortedDirections();

    public void setSortedDirections(int[] directions);
}
