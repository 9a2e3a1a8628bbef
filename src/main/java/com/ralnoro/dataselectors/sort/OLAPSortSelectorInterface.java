package com.ralnoro.dataselectors.sort;

import javax.swing.tree.TreeModel;

/**
 * The model of an OLAP sort selector. Level labels: the result items that are sorted by
 * their members' labels. Cell values: the tuples of one axis by whose cell values the
 * other axis is sorted. Each has a tree of available and of sorted items (SortedItem
 * nodes), the directions of the sorted ones (0 ascending, 1 descending) in tree order, and
 * whether the sort keeps the hierarchy.
 */
public interface OLAPSortSelectorInterface {

    public TreeModel getAvailableLevelLabelItems();

    public void setAvailableLevelLabelItems(TreeModel items);

    public TreeModel getSortedLevelLabelItems();

    public void setSortedLevelLabelItems(TreeModel items);

    /**
     * One entry per sorted item, in tree order: {1, 0} sorts the first item descending and the
     * second ascending.
     */
    public int[] getSortedLevelLabelDirections();

    public void setSortedLevelLabelDirections(int[] directions);

    public boolean isLevelLabelHierarchicalSort();

    public void setLevelLabelHierarchicalSort(boolean hierarchical);

    /**
     * The tuples of one axis whose cell values sort the other axis.
     */
    public TreeModel getAvailableCellValueItems();

    public void setAvailableCellValueItems(TreeModel items);

    public TreeModel getSortedCellValueItems();

    public void setSortedCellValueItems(TreeModel items);

    /**
     * As for the level labels: 0 ascending, 1 descending, in tree order.
     */
    public int[] getSortedCellValueDirections();

    public void setSortedCellValueDirections(int[] directions);

    public boolean isCellValueHierarchicalSort();

    public void setCellValueHierarchicalSort(boolean hierarchical);
}
