package com.ralnoro.dataselectors.filters;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * A filter logic tree: a tree model over filter logic nodes, read-only when the filter it was
 * read from is, and telling whether its leaves may be grouped and negated.
 */
public class DefaultFilterLogicTree extends DefaultTreeModel implements FilterLogicTreeInterface {

    private boolean modifiable;
    private boolean groupingAllowed;
    private boolean negationAllowed;

    public DefaultFilterLogicTree(FilterLogicBaseNodeInterface root, boolean modifiable) {
        // Grouping and negation are not allowed here.
        this(root, modifiable, false, false);
    }

    /**
     * The modifiable flag can change later; grouping and negation stay as set here.
     */
    public DefaultFilterLogicTree(FilterLogicBaseNodeInterface root, boolean modifiable, boolean groupingAllowed, boolean negationAllowed) {
        super(root);
        this.modifiable = modifiable;
        this.groupingAllowed = groupingAllowed;
        this.negationAllowed = negationAllowed;
    }

    /**
     * setRoot takes any TreeNode, but this cast requires the root to implement
     * FilterLogicBaseNodeInterface.
     */
    public FilterLogicBaseNodeInterface getRoot() {
        return (FilterLogicBaseNodeInterface) super.getRoot();
    }

    public void setRoot(TreeNode root) {
        super.setRoot(root);
    }

    public boolean isModifiable() {
        return modifiable;
    }

    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }

    public boolean isGroupingAllowed() {
        return groupingAllowed;
    }

    public boolean isNegationAllowed() {
        return negationAllowed;
    }
}
