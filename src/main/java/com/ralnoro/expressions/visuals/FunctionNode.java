package com.ralnoro.expressions.visuals;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of a function tree: the root, a category, or (as a leaf) one function.
 */
public class FunctionNode extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 1L;

    private final String _name;

    private final String _displayName;

    private final String _description;

    private final String _toolTip;

    public FunctionNode(String name, String displayName, String description, String toolTip) {
        // The display name becomes the user object, and the node allows children.
        super(displayName, true);
        _name = name;
        _displayName = displayName;
        _description = description;
        _toolTip = toolTip;
    }

    /** A leaf for a function. */
    public FunctionNode(FunctionFormat function) {
        // A function leaf allows no children, and its user object is the FunctionFormat itself,
        // which getFunctionFormat relies on.
        super(function, false);
        _name = function.getName();
        _displayName = function.getDisplayName();
        _description = function.getDescription();
        _toolTip = function.getToolTip();
    }

    /** Adds a function as a leaf under this category. */
    public void addFunctionToCategory(FunctionFormat function) {
        // Called on a function leaf, this throws IllegalStateException, because leaves allow no
        // children.
        add(new FunctionNode(function));
    }

    /** The function of a leaf, or null for the root and categories. */
    public FunctionFormat getFunctionFormat() {
        return (getUserObject() instanceof FunctionFormat) ? (FunctionFormat) getUserObject() : null;
    }

    public String getName() {
        return _name;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public String getDescription() {
        return _description;
    }

    public String getToolTip() {
        return _toolTip;
    }

    public String toString() {
        return _displayName;
    }
}
