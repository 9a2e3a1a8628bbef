/*
 * Holds, in plain fields, the two sorts an OLAP sort selector edits: level labels and cell values,
 * each with a tree of available items, a tree of sorted items, a directions array and a
 * hierarchical flag. Each setter stores the object it is given without checking or copying it, so
 * later changes to a passed tree or array show through the getters. Nothing here keeps a
 * directions array in step with its sorted tree, so callers must set both.
 */
package com.ralnoro.dataselectors.sort;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

/**
 * Holds the state of an OLAP sort selector, as {@link OLAPSortSelectorModelFactory} reads
 * it from the query and the user changes it.
 */
public class OLAPSortSelectorAdapter implements OLAPSortSelectorInterface {

    /**
     * Trees start with only an empty root and arrays start empty, so the getters never return null
     * before a setter runs; a setter given null would store null. Both hierarchical flags start
     * true.
     */
    private TreeModel availableLevelLabelItems = emptyTree();
    private TreeModel sortedLevelLabelItems = emptyTree();
    private int[] sortedLevelLabelDirections = new int[0];
    private boolean levelLabelHierarchicalSort = true;
    private TreeModel availableCellValueItems = emptyTree();
    private TreeModel sortedCellValueItems = emptyTree();
    private int[] sortedCellValueDirections = new int[0];
    private boolean cellValueHierarchicalSort = true;

    /**
     * Builds a new model on each call, so the four trees never share a root node and an edit to
     * one tree cannot show up in another.
     */
    private static TreeModel emptyTree() {
        return new DefaultTreeModel(new DefaultMutableTreeNode());
    }

    public TreeModel getAvailableLevelLabelItems() {
        return availableLevelLabelItems;
    }

    public void setAvailableLevelLabelItems(TreeModel items) {
        availableLevelLabelItems = items;
    }

    public TreeModel getSortedLevelLabelItems() {
        return sortedLevelLabelItems;
    }

    public void setSortedLevelLabelItems(TreeModel items) {
        sortedLevelLabelItems = items;
    }

    public int[] getSortedLevelLabelDirections() {
        return sortedLevelLabelDirections;
    }

    /**
     * Holds one entry per sorted node in tree order, 0 for ascending and 1 for descending, as the
     * interface documents; the length is not checked against the tree.
     */
    public void setSortedLevelLabelDirections(int[] directions) {
        sortedLevelLabelDirections = directions;
    }

    public boolean isLevelLabelHierarchicalSort() {
        return levelLabelHierarchicalSort;
    }

    public void setLevelLabelHierarchicalSort(boolean hierarchical) {
        levelLabelHierarchicalSort = hierarchical;
    }

    public TreeModel getAvailableCellValueItems() {
        return availableCellValueItems;
    }

    public void setAvailableCellValueItems(TreeModel items) {
        availableCellValueItems = items;
    }

    public TreeModel getSortedCellValueItems() {
        return sortedCellValueItems;
    }

    public void setSortedCellValueItems(TreeModel items) {
        sortedCellValueItems = items;
    }

    public int[] getSortedCellValueDirections() {
        return sortedCellValueDirections;
    }

    /**
     * Like the level label directions, this array is stored as given and must match the sorted
     * cell value tree node for node.
     */
    public void setSortedCellValueDirections(int[] directions) {
        sortedCellValueDirections = directions;
    }

    public boolean isCellValueHierarchicalSort() {
        return cellValueHierarchicalSort;
    }

    public void setCellValueHierarchicalSort(boolean hierarchical) {
        cellValueHierarchicalSort = hierarchical;
    }
}
