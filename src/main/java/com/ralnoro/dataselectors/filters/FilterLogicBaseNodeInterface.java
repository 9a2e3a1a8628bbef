package com.ralnoro.dataselectors.filters;

import javax.swing.tree.MutableTreeNode;

/**
 * A node of a filter logic tree: a test node, a logical condition (AND/OR), a NOT or a
 * reference to a filter that the tree does not take apart.
 */
public interface FilterLogicBaseNodeInterface extends MutableTreeNode {

    Object getUserObject();

    String getFilterLabel();

    String getFilterDescription();

    /**
     * Typed forms of the tree node's parent and children.
     */
    FilterLogicBaseNodeInterface getParentLogicNode();

    FilterLogicBaseNodeInterface getChildLogicNodeAt(int index);

    int getChildLogicNodeCount();

    /** A copy of the node, with copies of its children when deep. */
    FilterLogicBaseNodeInterface copyNode(boolean deep);
}
