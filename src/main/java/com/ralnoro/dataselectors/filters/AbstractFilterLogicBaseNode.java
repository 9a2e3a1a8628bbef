package com.ralnoro.dataselectors.filters;

/**
 * TODO
 */
public abstract class AbstractFilterLogicBaseNode extends javax.swing.tree.DefaultMutableTreeNode implements FilterLogicBaseNodeInterface {
}
