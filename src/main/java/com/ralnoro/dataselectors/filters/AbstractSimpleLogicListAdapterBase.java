package com.ralnoro.dataselectors.filters;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the adapters from the filters of a model to a list of test nodes: the list is that
 * of the test node list read from the filters, and the filter items come from the model.
 */
public abstract class AbstractSimpleLogicListAdapterBase extends AbstractList implements SimpleLogicListAdapterInterface {

    /** The filter items of the model. */
    protected FilterItemListInterface _filterItemList;

    /** The test nodes read from the filters of the model. */
    protected AbstractFilterItemSimpleListBase _filterItemSimpleList;

    /**
     * This class keeps the label and description only in these fields.
     */
    private String _filterListLabel;
    private String _filterListDescription;

    protected AbstractSimpleLogicListAdapterBase() {
    }

    public List getFilterList() {
        // Until a subclass sets the simple list the adapter reads as empty; that list is
        // immutable, so set, add and remove then throw UnsupportedOperationException.
        return _filterItemSimpleList == null ? Collections.EMPTY_LIST : (List) _filterItemSimpleList;
    }

    public Object getRootFilterObject() {
        // No simple list, no root filter object.
        return _filterItemSimpleList == null ? null : _filterItemSimpleList.getRootFilterObject();
    }

    /**
     * The data source here is the filter item list, not the query.
     */
    public FilterItemListInterface getDataSource() {
        return _filterItemList;
    }

    public String getFilterListLabel() {
        return _filterListLabel;
    }

    public void setFilterListLabel(String label) {
        _filterListLabel = label;
    }

    public String getFilterListDescription() {
        return _filterListDescription;
    }

    public void setFilterListDescription(String description) {
        _filterListDescription = description;
    }

    public Object get(int index) {
        return getFilterList().get(index);
    }

    public Object set(int index, Object element) {
        return getFilterList().set(index, element);
    }

    /**
     * Edits go on to the simple list; this adapter keeps its own modCount apart from that list's.
     */
    public void add(int index, Object element) {
        getFilterList().add(index, element);
        modCount++;
    }

    public Object remove(int index) {
        modCount++;
        return getFilterList().remove(index);
    }

    public int size() {
        return getFilterList().size();
    }
}
