package com.ralnoro.dataselectors.filters;

/**
 * TODO
 */
public class DefaultFilterLogicTree extends javax.swing.tree.DefaultTreeModel implements FilterLogicTreeInterface {
}
