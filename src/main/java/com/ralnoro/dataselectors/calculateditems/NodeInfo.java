/*
 * DefaultMutableTreeNode base for nodes whose children are filled on demand by populateChildren(),
 * which subclasses override. Each navigation method calls it first unless initialized is set.
 * initialized takes its return value, so a populate that fails is tried again on the next access.
 * removeAllChildren() clears the flag so the children are rebuilt later. text is the label through
 * toString().
 */
package com.ralnoro.dataselectors.calculateditems;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class NodeInfo extends DefaultMutableTreeNode {
    private String RB_KEY = "NodeInfo.";

    protected String text;
    protected String uniqueName;
    protected boolean expanded; // whether or not this dimension should be expanded
    protected boolean initialized; // whether or not this member's children have been set up

    /**
     * Constructs a tree node whose children are populated lazily.
     */
    public NodeInfo() {
        // by default let's assume that this node can have children
        super.setAllowsChildren(true);
        // Starts unpopulated so the first navigation call triggers populateChildren().
        initialized = false;
    }

    public String getText() {
        return text;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String toString() {
        return text;
    }

    /**
     * Populates the child tree nodes; subclasses override this.
     * @return true if populating the children was successful, false if an
     * error occurred.
     */
    protected synchronized boolean populateChildren() {
        // The base version adds nothing and returns true, so a plain NodeInfo is marked
        // initialized on first access and keeps only the children inserted directly.
        return true;
    }

    /**
     * Populates first so the enumeration covers the filled-in children.
     */
    public Enumeration children() {
        if (!initialized) {
            initialized = populateChildren();
        }
        return super.children();
    }

    public TreeNode getChildAt(int childIndex) {
        if (!initialized) {
            initialized = populateChildren();
        }
        return super.getChildAt(childIndex);
    }

    public int getIndex(TreeNode node) {
        if (!initialized) {
            initialized = populateChildren();
        }
        return super.getIndex(node);
    }

    /**
     * Uses getChildCount(), which is not overridden here and so does not populate. LevelNodeInfo
     * and MemberNodeInfo override it to report a count without loading the children.
     */
    public boolean isLeaf() {
        System.out.println("text=" + text + " isLeaf=" + (getChildCount() == 0));
        return getChildCount() == 0;
    }

    /**
     * Populates before removing so the index refers to the filled-in list, and a later populate
     * cannot bring the removed child back.
     */
    public void remove(int index) {
        if (!initialized) {
            initialized = populateChildren();
        }
        super.remove(index);
    }

    public void remove(MutableTreeNode node) {
        if (!initialized) {
            initialized = populateChildren();
        }
        super.remove(node);
    }

    /**
     * Populates this node's own children before detaching it from its parent.
     */
    public void removeFromParent() {
        if (!initialized) {
            initialized = populateChildren();
        }
        super.removeFromParent();
    }

    /**
     * Does not populate, so when insert() sets a child's parent, that child's own children are not
     * loaded.
     */
    public void setParent(MutableTreeNode node) {
        super.setParent(node);
    }

    /**
     * Walks call children() on each node reached, so descendants are filled in as the enumeration
     * reaches them.
     */
    public Enumeration breadthFirstEnumeration() {
        if (!initialized) {
            initialized = populateChildren();
        }
        return super.breadthFirstEnumeration();
    }

    public Enumeration depthFirstEnumeration() {
        if (!initialized) {
            initialized = populateChildren();
        }
        return super.depthFirstEnumeration();
    }

    public TreeNode getChildAfter(TreeNode aChild) {
        if (!initialized) {
            initialized = populateChildren();
        }
        return super.getChildAfter(aChild);
    }

    public TreeNode getChildBefore(TreeNode aChild) {
        if (!initialized) {
            initialized = populateChildren();
        }
        return super.getChildBefore(aChild);
    }

    public TreeNode getFirstChild() {
        if (!initialized) {
            initialized = populateChildren();
        }
        return super.getFirstChild();
    }

    public DefaultMutableTreeNode getFirstLeaf() {
        if (!initialized) {
            initialized = populateChildren();
        }
        return super.getFirstLeaf();
    }

    public TreeNode getLastChild() {
        if (!initialized) {
            initialized = populateChildren();
        }
        return super.getLastChild();
    }

    public DefaultMutableTreeNode getLastLeaf() {
        if (!initialized) {
            initialized = populateChildren();
        }
        return super.getLastLeaf();
    }

    public int getLeafCount() {
        if (!initialized) {
            initialized = populateChildren();
        }
        return super.getLeafCount();
    }

    public DefaultMutableTreeNode getNextLeaf() {
        if (!initialized) {
            initialized = populateChildren();
        }
        return super.getNextLeaf();
    }

    public DefaultMutableTreeNode getNextNode() {
        if (!initialized) {
            initialized = populateChildren();
        }
        return super.getNextNode();
    }

    public DefaultMutableTreeNode getPreviousLeaf() {
        if (!initialized) {
            initialized = populateChildren();
        }
        return super.getPreviousLeaf();
    }

    public DefaultMutableTreeNode getPreviousNode() {
        if (!initialized) {
            initialized = populateChildren();
        }
        return super.getPreviousNode();
    }

    public boolean isNodeChild(TreeNode aNode) {
        if (!initialized) {
            initialized = populateChildren();
        }
        return super.isNodeChild(aNode);
    }

    public Enumeration postorderEnumeration() {
        if (!initialized) {
            initialized = populateChildren();
        }
        return super.postorderEnumeration();
    }

    public Enumeration preorderEnumeration() {
        if (!initialized) {
            initialized = populateChildren();
        }
        return super.preorderEnumeration();
    }

    /**
     * Clears the flag after removing, so the next navigation call runs populateChildren() again;
     * for a LevelNodeInfo that re-reads the level's members.
     */
    public void removeAllChildren() {
        super.removeAllChildren();
        initialized = false;
    }
}
