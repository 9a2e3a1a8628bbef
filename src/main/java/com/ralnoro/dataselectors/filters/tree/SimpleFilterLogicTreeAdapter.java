/*
 * Reads a filter object into a wrapped SimpleFilterLogicTree through the in-transform, lets
 * callers edit that tree, and writes the tree back to a new filter object through the
 * out-transform. The usual order is setFilterObject, then edits, then commitTree or cancel. Every
 * tree and TreeModel method delegates to the wrapped tree, so the adapter adds only the filter
 * object and the two transforms. The stored filter object changes only in setFilterObject, cancel
 * and a successful commitTree, so between those calls it may differ from what the tree shows.
 */
package com.ralnoro.dataselectors.filters.tree;

import com.ralnoro.dataselectors.filters.FilterLogicBaseNodeInterface;
import com.ralnoro.dataselectors.filters.FilterLogicTestNodeInterface;
import com.ralnoro.dataselectors.filters.FilterLogicTreeInterface;
import com.ralnoro.dataselectors.filters.SimpleFilterLogicTreeInterface;
import com.ralnoro.util.log.LoggerRepository;
import com.ralnoro.util.transforms.TransformException;
import com.ralnoro.util.transforms.TransformInterface;

import java.util.List;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A simple filter logic tree read from a filter object (a filter, a data item's steps) by an
 * in-transform, and written back to a new filter object by an out-transform on commit.
 */
public class SimpleFilterLogicTreeAdapter implements SimpleFilterLogicTreeInterface {

    /**
     * The one tree that all edit and model calls reach; copies get their own tree through
     * copy(deep).
     */
    private final SimpleFilterLogicTree _tree;
    /**
     * When null, setFilterObject always leaves the tree empty.
     */
    private final TransformInterface _inTransform;
    /**
     * When null, commitTree returns false and the stored filter object is kept.
     */
    private final TransformInterface _outTransform;
    private Object _filterObject;

    public SimpleFilterLogicTreeAdapter(SimpleFilterLogicTree tree, TransformInterface inTransform, TransformInterface outTransform) {
        _tree = tree;
        _inTransform = inTransform;
        _outTransform = outTransform;
    }

    /** Reads the tree from the filter object (an empty tree for null). */
    public void setFilterObject(Object filterObject) {
        // Stored before the transform runs, so even when reading fails getFilterObject returns the
        // given object while the tree is emptied.
        _filterObject = filterObject;
        Object result = null;
        if (filterObject != null && _inTransform != null) {
            try {
                result = _inTransform.transform(filterObject);
            } catch (TransformException e) {
                LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
            }
        }
        // A transform may return a whole tree or just a node; a tree is unwrapped to its root so
        // both cases set the same kind of root.
        if (result instanceof FilterLogicTreeInterface) {
            result = ((FilterLogicTreeInterface) result).getRoot();
        }
        // Any other result, null included, clears the root rather than failing.
        _tree.setRoot(result instanceof TreeNode ? (TreeNode) result : null);
    }

    public Object getFilterObject() {
        return _filterObject;
    }

    public SimpleFilterLogicTree getTree() {
        return _tree;
    }

    public boolean commitTree() {
        if (_outTransform == null) {
            return false;
        }
        try {
            // An empty tree (null root) commits as a null filter object without calling the
            // transform. The transform receives the wrapped tree, not this adapter.
            _filterObject = _tree.getRoot() == null ? null : _outTransform.transform(_tree);
            return true;
        } catch (TransformException e) {
            LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
            // On failure the previous filter object is kept, so a caller can still cancel back to
            // it.
            return false;
        }
    }

    public Object getRootFilterItem() {
        return _filterObject;
    }

    /**
     * Discards unsaved edits by rebuilding the tree from the given object; passing
     * getFilterObject() returns to the last read or committed state.
     */
    public void cancel(Object filterObject) {
        setFilterObject(filterObject);
    }

    public SimpleFilterLogicTreeInterface copy() {
        return (SimpleFilterLogicTreeInterface) copy(true);
    }

    public Object copy(boolean deep) {
        // The transforms are shared with the copy; only the tree is copied, and the cast relies on
        // the tree's copy being a SimpleFilterLogicTree.
        SimpleFilterLogicTreeAdapter copy = new SimpleFilterLogicTreeAdapter((SimpleFilterLogicTree) _tree.copy(deep), _inTransform, _outTransform);
        // The copy shares the same filter object reference, so both start from the same committed
        // state.
        copy._filterObject = _filterObject;
        return copy;
    }

    public FilterLogicBaseNodeInterface getRoot() {
        return _tree.getRoot();
    }

    /**
     * Bypasses the transforms; the stored filter object stays as it was until commitTree.
     */
    public void setRoot(TreeNode root) {
        _tree.setRoot(root);
    }

    public boolean isModifiable() {
        return _tree.isModifiable();
    }

    public void refreshNodeList() {
        _tree.refreshNodeList();
    }

    public List getUnderstoodTestNodeList() {
        return _tree.getUnderstoodTestNodeList();
    }

    public boolean areAllNodesUnderstood() {
        return _tree.areAllNodesUnderstood();
    }

    public FilterLogicTestNodeInterface getLeafAt(int index) {
        return _tree.getLeafAt(index);
    }

    public Object setLeafAt(int index, FilterLogicTestNodeInterface node) {
        return _tree.setLeafAt(index, node);
    }

    public void addLeafAt(int index, FilterLogicTestNodeInterface node) {
        _tree.addLeafAt(index, node);
    }

    public Object removeLeafAt(int index) {
        return _tree.removeLeafAt(index);
    }

    public boolean isLeafNegated(int index) {
        return _tree.isLeafNegated(index);
    }

    public void setLeafNegated(int index, boolean negated) {
        _tree.setLeafNegated(index, negated);
    }

    public void setLeafConditionalRelationType(int index, String relation) {
        _tree.setLeafConditionalRelationType(index, relation);
    }

    public void moveLeafUp(int index) {
        _tree.moveLeafUp(index);
    }

    public void moveLeafDown(int index) {
        _tree.moveLeafDown(index);
    }

    public void groupLeaves(int first, int last) {
        _tree.groupLeaves(first, last);
    }

    public void splitGroup(int index) {
        _tree.splitGroup(index);
    }

    public void add(SimpleFilterLogicTreeInterface other) {
        _tree.add(other);
    }

    public void clear() {
        _tree.clear();
    }

    public Object getChild(Object parent, int index) {
        return _tree.getChild(parent, index);
    }

    public int getChildCount(Object parent) {
        return _tree.getChildCount(parent);
    }

    public boolean isLeaf(Object node) {
        return _tree.isLeaf(node);
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
        _tree.valueForPathChanged(path, newValue);
    }

    public int getIndexOfChild(Object parent, Object child) {
        return _tree.getIndexOfChild(parent, child);
    }

    /**
     * Listeners are registered on the wrapped tree itself, so they also receive events from edits
     * made through getTree().
     */
    public void addTreeModelListener(TreeModelListener l) {
        _tree.addTreeModelListener(l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        _tree.removeTreeModelListener(l);
    }
}
