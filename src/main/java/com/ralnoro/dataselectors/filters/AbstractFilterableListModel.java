package com.ralnoro.dataselectors.filters;

/**
 * TODO
 */
public abstract class AbstractFilterableListModel extends javax.swing.AbstractListModel implements FilterableListModelInterface {
}
