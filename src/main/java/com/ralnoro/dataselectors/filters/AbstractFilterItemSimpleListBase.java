package com.ralnoro.dataselectors.filters;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the lists of test nodes read from filters: the list is edited like any list, and
 * the subclass writes each change to the filters behind it and commits them.
 */
public abstract class AbstractFilterItemSimpleListBase extends AbstractList {

    /** The test nodes of the list. */
    protected List _filterTestNodeList = new ArrayList();

    /** The filter items that the test nodes can use. */
    protected FilterItemListInterface _filterItemList;

    /**
     * The item list is kept by reference, not copied.
     */
    protected AbstractFilterItemSimpleListBase(FilterItemListInterface filterItemList) {
        _filterItemList = filterItemList;
    }

    public FilterItemListInterface getFilterItemList() {
        return _filterItemList;
    }

    /** Writes the test nodes to the filters; false when it cannot. */
    public abstract boolean commitChanges();

    /** The filter object (a filter, a step, a list of filters) that the list stands for. */
    public abstract Object getRootFilterObject();

    protected Object getTestNodeAt(int index) {
        return _filterTestNodeList.get(index);
    }

    /**
     * Subclasses override these four hooks to follow each edit; get, set, add and remove all pass
     * through them.
     */
    protected Object setTestNodeAt(int index, FilterLogicTestNodeInterface testNode) {
        return _filterTestNodeList.set(index, testNode);
    }

    protected Object removeTestNodeAt(int index) {
        return _filterTestNodeList.remove(index);
    }

    protected void addTestNodeAt(int index, FilterLogicTestNodeInterface testNode) {
        _filterTestNodeList.add(index, testNode);
    }

    public Object get(int index) {
        return getTestNodeAt(index);
    }

    /**
     * Set is not a structural change, so modCount stays as it is.
     */
    public Object set(int index, Object element) {
        return setTestNodeAt(index, (FilterLogicTestNodeInterface) element);
    }

    /**
     * The cast throws ClassCastException for an element that is not a test node, before modCount
     * changes.
     */
    public void add(int index, Object element) {
        addTestNodeAt(index, (FilterLogicTestNodeInterface) element);
        // Counting the insertion makes open iterators of this list fail fast.
        modCount++;
    }

    public Object remove(int index) {
        modCount++;
        return removeTestNodeAt(index);
    }

    /**
     * A null node list reads as empty here.
     */
    public int size() {
        return _filterTestNodeList == null ? 0 : _filterTestNodeList.size();
    }
}
