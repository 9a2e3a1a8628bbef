package com.ralnoro.dataselectors.filters.tree;

import com.ralnoro.dataselectors.filters.AbstractFilterLogicBaseNode;

/**
 * A leaf of a filter logic tree that stands for a filter (its user object) which the tree
 * keeps as it is rather than taking it apart into tests.
 */
public class FilterReferenceNode extends AbstractFilterLogicBaseNode {

    public FilterReferenceNode(Object userObject) {
        super(userObject);
    }

    protected AbstractFilterLogicBaseNode newCopy() {
        // The copy holds the same user object, the step, and does not copy it.
        return new FilterReferenceNode(getUserObject());
    }

    /**
     * Always a leaf, because the referenced filter is never taken apart into tests.
     */
    public boolean getAllowsChildren() {
        return false;
    }

    public String toString() {
        return String.valueOf(getUserObject());
    }
}
