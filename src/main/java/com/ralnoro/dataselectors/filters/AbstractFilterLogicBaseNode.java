package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.metadata.business.BusinessModelObject;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Base of the nodes of a filter logic tree: a tree node whose user object is the filter or
 * expression it was read from, with the label and description of the filter it makes.
 */
public abstract class AbstractFilterLogicBaseNode extends DefaultMutableTreeNode implements FilterLogicBaseNodeInterface {

    /**
     * Null means not set; the getters then fall back to the user object.
     */
    private String filterLabel;
    private String filterDescription;

    protected AbstractFilterLogicBaseNode() {
    }

    protected AbstractFilterLogicBaseNode(Object userObject) {
        super(userObject);
    }

    /** The label set on the node, else the label of the filter it was read from. */
    public String getFilterLabel() {
        // The fallback is read on each call, so it follows the model object until a label is set;
        // setting null brings it back.
        if (filterLabel == null && getUserObject() instanceof BusinessModelObject) {
            return ((BusinessModelObject) getUserObject()).getLabel();
        }
        return filterLabel;
    }

    public void setFilterLabel(String label) {
        filterLabel = label;
    }

    public String getFilterDescription() {
        // Same fallback as the label, for the description.
        if (filterDescription == null && getUserObject() instanceof BusinessModelObject) {
            return ((BusinessModelObject) getUserObject()).getDescription();
        }
        return filterDescription;
    }

    public void setFilterDescription(String description) {
        filterDescription = description;
    }

    public FilterLogicBaseNodeInterface getParentLogicNode() {
        TreeNode parent = getParent();
        // A parent of another node type gives null instead of a ClassCastException.
        return parent instanceof FilterLogicBaseNodeInterface ? (FilterLogicBaseNodeInterface) parent : null;
    }

    public FilterLogicBaseNodeInterface getChildLogicNodeAt(int index) {
        // Every child must be a logic node; any other child type throws ClassCastException here.
        return (FilterLogicBaseNodeInterface) getChildAt(index);
    }

    public int getChildLogicNodeCount() {
        return getChildCount();
    }

    /** A copy of this node alone, without parent or children. */
    protected abstract AbstractFilterLogicBaseNode newCopy();

    /**
     * The fields are copied, not the getter results, so a copy with no label of its own still
     * falls back to its own user object.
     */
    public FilterLogicBaseNodeInterface copyNode(boolean deep) {
        AbstractFilterLogicBaseNode copy = newCopy();
        copy.filterLabel = filterLabel;
        copy.filterDescription = filterDescription;
        if (deep) {
            for (int i = 0; i < getChildCount(); i++) {
                // Each child is copied with its whole subtree and attached to the copy; the
                // originals stay under this node.
                copy.add(getChildLogicNodeAt(i).copyNode(true));
            }
        }
        return copy;
    }
}
