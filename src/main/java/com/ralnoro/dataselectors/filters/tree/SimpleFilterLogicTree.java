/*
 * Edits a filter logic tree through its leaves: the test nodes, indexed in depth-first order. Each
 * leaf has a unit: the leaf itself, or the NOT node just above it. Operations move and regroup
 * units inside AND or OR nodes. Every public edit ends with changed(), which reloads the model and
 * rebuilds the leaf list, because each index refers to that list and is stale after any change in
 * structure. Implicit AND nodes are created, reused and collapsed freely; nodes the user grouped
 * are kept.
 */
package com.ralnoro.dataselectors.filters.tree;

import com.ralnoro.dataselectors.filters.AbstractFilterLogicBaseNode;
import com.ralnoro.dataselectors.filters.ConditionalRelationType;
import com.ralnoro.dataselectors.filters.DefaultFilterLogicTree;
import com.ralnoro.dataselectors.filters.FilterLogicBaseNodeInterface;
import com.ralnoro.dataselectors.filters.FilterLogicTestNodeInterface;
import com.ralnoro.dataselectors.filters.SimpleFilterLogicTreeInterface;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A filter logic tree edited through its leaves, the test nodes in depth-first order. A leaf
 * is negated by a NOT node above it; leaves are joined by the AND or OR node above them; a
 * group is a logical condition node inside another.
 */
public class SimpleFilterLogicTree extends DefaultFilterLogicTree implements SimpleFilterLogicTreeInterface {

    /**
     * Test nodes in depth-first order, rebuilt from scratch on every refresh; a leaf's index is
     * its position here.
     */
    private List _leaves = new ArrayList();
    /**
     * False once any reference node is seen. Such nodes are never listed as leaves, so they cannot
     * be edited by index.
     */
    private boolean _allUnderstood = true;

    public SimpleFilterLogicTree() {
        this(null);
    }

    public SimpleFilterLogicTree(FilterLogicBaseNodeInterface root) {
        super(root, true, true, true);
        // The leaf list is built here so index methods work right after construction.
        refreshNodeList();
    }

    public void setRoot(TreeNode root) {
        if (root instanceof MutableTreeNode) {
            ((MutableTreeNode) root).removeFromParent();
        }
        super.setRoot(root);
        refreshNodeList();
    }

    public void refreshNodeList() {
        _leaves = new ArrayList();
        _allUnderstood = true;
        // The old list is replaced, not cleared, so a list handed out earlier by
        // getUnderstoodTestNodeList keeps its old contents.
        collect(getRoot());
    }

    private void collect(FilterLogicBaseNodeInterface node) {
        if (node == null) {
            return;
        }
        if (node instanceof FilterLogicTestNodeInterface) {
            // Test nodes are not searched for children; only other node kinds are walked into.
            _leaves.add(node);
        } else if (node instanceof FilterReferenceNode) {
            _allUnderstood = false;
        } else {
            for (int i = 0; i < node.getChildCount(); i++) {
                collect(node.getChildLogicNodeAt(i));
            }
        }
    }

    public List getUnderstoodTestNodeList() {
        return _leaves;
    }

    public boolean areAllNodesUnderstood() {
        return _allUnderstood;
    }

    public FilterLogicTestNodeInterface getLeafAt(int index) {
        // There is no range check, so a bad index throws from the list.
        return (FilterLogicTestNodeInterface) _leaves.get(index);
    }

    /** The leaf, or the NOT node above it: the node that its group holds. */
    private MutableTreeNode unitOf(int index) {
        MutableTreeNode leaf = getLeafAt(index);
        // Only the direct parent counts, so a NOT node higher up does not make the leaf's unit.
        return leaf.getParent() instanceof NotNodeInterface ? (MutableTreeNode) leaf.getParent() : leaf;
    }

    private void changed() {
        // The model is reloaded before the leaf list is rebuilt, and this runs after every
        // structural edit.
        reload();
        refreshNodeList();
    }

    /** Makes the root an AND (or OR) node, putting the old root under it if needed. */
    private LogicalConditionNode rootGroup() {
        FilterLogicBaseNodeInterface root = getRoot();
        // An implicit root is reused whatever its relation. A leaf, a NOT node or a user-made
        // group is wrapped in a new implicit AND instead, so user groups are never extended by
        // adding to the root.
        if (root instanceof LogicalConditionNode && !((LogicalConditionNode) root).isExplicitlyCreated()) {
            return (LogicalConditionNode) root;
        }
        LogicalConditionNode group = new LogicalConditionNode(ConditionalRelationType.AND);
        if (root != null) {
            group.add(root);
        }
        super.setRoot(group);
        return group;
    }

    private void replace(MutableTreeNode oldNode, MutableTreeNode newNode) {
        MutableTreeNode parent = (MutableTreeNode) oldNode.getParent();
        // When the old node is the root, the new one is detached from its own parent and becomes
        // the root. Otherwise it takes the old node's index in the same parent.
        if (parent == null) {
            newNode.removeFromParent();
            super.setRoot(newNode);
        } else {
            int i = parent.getIndex(oldNode);
            parent.remove(i);
            parent.insert(newNode, i);
        }
    }

    public Object setLeafAt(int index, FilterLogicTestNodeInterface node) {
        FilterLogicTestNodeInterface old = getLeafAt(index);
        // Only the leaf is replaced, so a NOT node above it stays and the new leaf is negated too.
        replace(old, node);
        changed();
        return old;
    }

    public void addLeafAt(int index, FilterLogicTestNodeInterface node) {
        if (getRoot() == null) {
            super.setRoot(node);
        } else if (index >= _leaves.size()) {
            // An index at or past the end appends the leaf to the root group.
            rootGroup().add(node);
        } else {
            MutableTreeNode unit = unitOf(index);
            if (unit.getParent() == null) {
                // The unit is the root, for example a tree holding only leaf A: addLeafAt(0, B)
                // gives AND(B, A).
                rootGroup().insert(node, 0);
            } else {
                MutableTreeNode parent = (MutableTreeNode) unit.getParent();
                // The new leaf goes just before the unit, in the same group. It takes the given
                // index and is not negated even when the leaf it displaces is.
                parent.insert(node, parent.getIndex(unit));
            }
        }
        changed();
    }

    public Object removeLeafAt(int index) {
        FilterLogicTestNodeInterface leaf = getLeafAt(index);
        MutableTreeNode unit = unitOf(index);
        MutableTreeNode parent = (MutableTreeNode) unit.getParent();
        if (parent == null) {
            super.setRoot(null);
        } else {
            // The whole unit is removed, NOT node included, and then the parent is tidied so no
            // empty or single-child group remains.
            parent.remove(unit);
            collapse(parent);
        }
        changed();
        return leaf;
    }

    /** Removes empty groups and puts the only child of a group in its place. */
    private void collapse(MutableTreeNode group) {
        // Only AND and OR nodes are tidied; other parents are left as they are.
        if (!(group instanceof LogicalConditionNodeInterface)) {
            return;
        }
        MutableTreeNode parent = (MutableTreeNode) group.getParent();
        if (group.getChildCount() == 0) {
            if (parent == null) {
                super.setRoot(null);
            } else {
                parent.remove(group);
                collapse(parent);
            }
        } else if (group.getChildCount() == 1) {
            // The only child takes the group's place, and the group's user-made flag is lost. For
            // example, removing C from AND(A, OR(B, C)) leaves AND(A, B).
            replace(group, (MutableTreeNode) group.getChildAt(0));
        }
    }

    public boolean isLeafNegated(int index) {
        return getLeafAt(index).getParent() instanceof NotNodeInterface;
    }

    public void setLeafNegated(int index, boolean negated) {
        FilterLogicTestNodeInterface leaf = getLeafAt(index);
        // Nothing in the structure changes when the leaf already has the requested state, but the
        // model is still reloaded.
        if (negated && !isLeafNegated(index)) {
            NotNode not = new NotNode();
            // The NOT node takes the leaf's place first, and the leaf is then placed under it.
            replace(leaf, not);
            not.add(leaf);
        } else if (!negated && isLeafNegated(index)) {
            replace((MutableTreeNode) leaf.getParent(), leaf);
        }
        changed();
    }

    public void setLeafConditionalRelationType(int index, String relation) {
        TreeNode parent = unitOf(index).getParent();
        ConditionalRelationType type = ConditionalRelationType.valueOf(relation);
        // The relation is set on the whole group holding the leaf, so it changes for every
        // sibling. A root unit, or a name for which valueOf gives null, changes nothing.
        if (parent instanceof LogicalConditionNodeInterface && type != null) {
            ((LogicalConditionNodeInterface) parent).setLogicalCondition(type);
        }
        changed();
    }

    public void moveLeafUp(int index) {
        // Out-of-range indices, and moving the first leaf up, are ignored.
        if (index > 0 && index < _leaves.size()) {
            swap(index - 1, index);
        }
    }

    public void moveLeafDown(int index) {
        // Out-of-range indices, and moving the last leaf down, are ignored.
        if (index >= 0 && index < _leaves.size() - 1) {
            swap(index, index + 1);
        }
    }

    /** Swaps the places of two leaves (with their NOT nodes); first comes before second. */
    private void swap(int first, int second) {
        MutableTreeNode a = unitOf(first);
        MutableTreeNode b = unitOf(second);
        MutableTreeNode pa = (MutableTreeNode) a.getParent();
        MutableTreeNode pb = (MutableTreeNode) b.getParent();
        if (pa == null || pb == null) {
            // A unit that is the root has no place to swap into, so nothing happens and no reload
            // runs.
            return;
        }
        int ia = pa.getIndex(a);
        int ib = pb.getIndex(b);
        if (pa == pb) {
            // In one parent ia is lower than ib, so removing ib first keeps ia valid. For children
            // [A, X, B] the steps give [A, X], then [X], then [B, X], then [B, X, A].
            pa.remove(ib);
            pa.remove(ia);
            pa.insert(b, ia);
            pa.insert(a, ib);
        } else {
            pa.remove(ia);
            pb.remove(ib);
            pa.insert(b, ia);
            pb.insert(a, ib);
        }
        changed();
    }

    public void groupLeaves(int first, int last) {
        // Invalid or reversed ranges are ignored.
        if (first < 0 || last >= _leaves.size() || first > last) {
            return;
        }
        MutableTreeNode firstUnit = unitOf(first);
        MutableTreeNode parent = (MutableTreeNode) firstUnit.getParent();
        if (!(parent instanceof LogicalConditionNode)) {
            return;
        }
        List units = new ArrayList();
        for (int i = first; i <= last; i++) {
            MutableTreeNode unit = unitOf(i);
            if (unit.getParent() != parent) {
                // Every unit in the range must sit directly in the first unit's group; a leaf
                // inside a nested group or under another parent cancels the grouping.
                return;
            }
            if (!units.contains(unit)) {
                units.add(unit);
            }
        }
        LogicalConditionNode p = (LogicalConditionNode) parent;
        if (units.size() == p.getChildCount()) {
            // Grouping every child of the group only marks that group as user-made, instead of
            // nesting a copy of it.
            p.setExplicitlyCreated(true);
        } else {
            // The new group copies the parent's relation and is inserted where the first unit
            // stood. For example, grouping leaves 1 to 2 of AND(A, B, C) gives AND(A, (B AND C)).
            LogicalConditionNode group = new LogicalConditionNode(p.getLogicalCondition(), true, null);
            p.insert(group, p.getIndex(firstUnit));
            for (int i = 0; i < units.size(); i++) {
                group.add((MutableTreeNode) units.get(i));
            }
        }
        changed();
    }

    public void splitGroup(int index) {
        TreeNode group = unitOf(index).getParent();
        if (!(group instanceof LogicalConditionNode)) {
            return;
        }
        MutableTreeNode parent = (MutableTreeNode) group.getParent();
        // Children are moved into the outer group in order, at the old group's index, and take the
        // outer relation. If the group has no logical parent, as at the root, it only loses its
        // user-made flag.
        if (parent instanceof LogicalConditionNode) {
            int at = parent.getIndex(group);
            parent.remove(at);
            while (group.getChildCount() > 0) {
                MutableTreeNode child = (MutableTreeNode) group.getChildAt(0);
                parent.insert(child, at++);
            }
        } else {
            ((LogicalConditionNode) group).setExplicitlyCreated(false);
        }
        changed();
    }

    public void add(SimpleFilterLogicTreeInterface other) {
        if (other == null || other.getRoot() == null) {
            return;
        }
        // The other tree's root is copied deeply, so the two trees share no nodes.
        FilterLogicBaseNodeInterface copy = other.getRoot().copyNode(true);
        if (getRoot() == null) {
            super.setRoot(copy);
        } else {
            FilterLogicBaseNodeInterface root = getRoot();
            LogicalConditionNode group;
            // The trees are joined by AND. An implicit AND root is reused; any other root is
            // wrapped in a new implicit AND.
            if (isPlainAnd(root)) {
                group = (LogicalConditionNode) root;
            } else {
                group = new LogicalConditionNode(ConditionalRelationType.AND);
                group.add(root);
                super.setRoot(group);
            }
            if (isPlainAnd(copy)) {
                // An implicit AND at the top of the copy is flattened into this group: its
                // children move here one at a time until it is empty.
                while (copy.getChildCount() > 0) {
                    group.add((MutableTreeNode) copy.getChildAt(0));
                }
            } else {
                group.add(copy);
            }
        }
        changed();
    }

    /** An AND node that the user did not make as a group. */
    private static boolean isPlainAnd(FilterLogicBaseNodeInterface node) {
        return node instanceof LogicalConditionNode && ((LogicalConditionNode) node).getLogicalCondition() == ConditionalRelationType.AND
            && !((LogicalConditionNode) node).isExplicitlyCreated();
    }

    public void clear() {
        // Goes through setRoot so the leaf list is rebuilt as well.
        setRoot(null);
    }

    public SimpleFilterLogicTreeInterface copy() {
        return (SimpleFilterLogicTreeInterface) copy(true);
    }

    public Object copy(boolean deep) {
        FilterLogicBaseNodeInterface root = getRoot();
        // A deep copy duplicates the nodes; a shallow copy gives a second tree over the same root
        // node.
        return new SimpleFilterLogicTree(root == null ? null : (deep ? root.copyNode(true) : root));
    }

    /** A plain tree has no filter object behind it: nothing to write. */
    public boolean commitTree() {
        return true;
    }

    /** The root node, as the tree stands for itself. */
    public Object getRootFilterItem() {
        return getRoot();
    }

    /** Takes the root of the given tree or node. */
    public void cancel(Object filterObject) {
        if (filterObject instanceof SimpleFilterLogicTreeInterface) {
            FilterLogicBaseNodeInterface root = ((SimpleFilterLogicTreeInterface) filterObject).getRoot();
            // A tree given here is copied deeply before its root is taken.
            setRoot(root == null ? null : root.copyNode(true));
        } else if (filterObject == null || filterObject instanceof AbstractFilterLogicBaseNode) {
            // A node or null is taken as it is, without copying; any other kind of object leaves
            // the tree unchanged.
            setRoot((TreeNode) filterObject);
        }
    }
}
