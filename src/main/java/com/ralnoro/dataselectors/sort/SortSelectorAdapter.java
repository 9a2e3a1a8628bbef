package com.ralnoro.dataselectors.sort;

import java.lang.ref.WeakReference;

import javax.swing.table.TableModel;

/**
 * The sort selector model of a table model: the columns that can be sorted on (the hidden
 * ones apart), and the sorted columns with their directions.
 */
public class SortSelectorAdapter implements SortSelectorInterface {

    /** Held weakly: the factory keeps this adapter only while the table model lives. */
    private WeakReference model;
    private Object[] allItems = new Object[0];
    private Object[] hiddenAvailableItems = new Object[0];
    private Object[] sortedItems = new Object[0];
    private int[] sortedDirections = new int[0];

    public SortSelectorAdapter(TableModel model) {
        this.model = new WeakReference(model);
    }

    /** @return the table model that is sorted, or null once it is gone */
    public TableModel getModel() {
        return (TableModel) model.get();
    }

    public Object[] getAllItems() {
        return allItems;
    }

    public void setAllItems(Object[] items) {
        allItems = items == null ? new Object[0] : items;
    }

    public Object[] getHiddenAvailableItems() {
        return hiddenAvailableItems;
    }

    public void setHiddenAvailableItems(Object[] items) {
        hiddenAvailableItems = items == null ? new Object[0] : items;
    }

    public Object[] getSortedItems() {
        return sortedItems;
    }

    public void setSortedItems(Object[] items) {
        sortedItems = items == null ? new Object[0] : items;
    }

    public int[] getSortedDirections() {
        return sortedDirections;
    }

    public void setSortedDirections(int[] directions) {
        sortedDirections = directions == null ? new int[0] : directions;
    }
}
