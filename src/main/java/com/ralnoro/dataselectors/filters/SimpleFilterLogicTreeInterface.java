package com.ralnoro.dataselectors.filters;

import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * A filter logic tree edited through its leaves (test nodes) in their order: leaves are
 * added, replaced, removed, moved, negated, joined by AND or OR and grouped. The tree is read
 * from a filter object and written back to it by commitTree.
 */
public interface SimpleFilterLogicTreeInterface extends FilterLogicTreeInterface {

    FilterLogicBaseNodeInterface getRoot();

    /**
     * Takes any TreeNode, while getRoot returns it as a FilterLogicBaseNodeInterface;
     * refreshNodeList then reads the new leaves.
     */
    void setRoot(TreeNode root);

    /** Reads the leaves again after the tree has changed. */
    void refreshNodeList();

    /** The test nodes of the tree in their order. */
    List getUnderstoodTestNodeList();

    /** False when a node of the tree is a filter that the tree cannot take apart. */
    boolean areAllNodesUnderstood();

    /**
     * Leaf indexes start at 0 and follow the order of getUnderstoodTestNodeList.
     */
    FilterLogicTestNodeInterface getLeafAt(int index);

    Object setLeafAt(int index, FilterLogicTestNodeInterface node);

    void addLeafAt(int index, FilterLogicTestNodeInterface node);

    Object removeLeafAt(int index);

    boolean isLeafNegated(int index);

    void setLeafNegated(int index, boolean negated);

    /** Joins the leaf to its neighbours by "AND" or "OR". */
    void setLeafConditionalRelationType(int index, String relation);

    void moveLeafUp(int index);

    void moveLeafDown(int index);

    /** Puts the leaves from first to last (same parent) into a group of their own. */
    void groupLeaves(int first, int last);

    /** Dissolves the group that holds the leaf. */
    void splitGroup(int index);

    /** Joins the other tree to this one by AND. */
    void add(SimpleFilterLogicTreeInterface other);

    void clear();

    SimpleFilterLogicTreeInterface copy();

    Object copy(boolean deep);

    /** Writes the tree to its filter object; false when it cannot. */
    boolean commitTree();

    /** The filter object that the tree was read from or written to. */
    Object getRootFilterItem();

    /** Reads the tree again from the filter object (the given one, else the current one). */
    void cancel(Object filterObject);
}
