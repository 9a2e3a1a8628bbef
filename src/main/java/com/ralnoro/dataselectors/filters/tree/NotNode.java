package com.ralnoro.dataselectors.filters.tree;

import com.ralnoro.dataselectors.filters.AbstractFilterLogicBaseNode;

/**
 * A node of a filter logic tree that negates its only child.
 */
public class NotNode extends AbstractFilterLogicBaseNode implements NotNodeInterface {

    public NotNode(Object userObject) {
        super(userObject);
    }

    public NotNode() {
        this(null);
    }

    protected AbstractFilterLogicBaseNode newCopy() {
        // The copy holds the same user object. Any children are added by the caller.
        return new NotNode(getUserObject());
    }

    public String toString() {
        // The fixed label serves as the node's text in the tree.
        return "NOT";
    }
}
