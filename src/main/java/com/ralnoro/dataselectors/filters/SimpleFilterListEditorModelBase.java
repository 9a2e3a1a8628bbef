package com.ralnoro.dataselectors.filters;

import java.util.Locale;

/**
 * Base of the filter list editor models: the test node list of an adapter, a cursor on it and
 * the changeable copy of the selected node.
 */
public abstract class SimpleFilterListEditorModelBase {

    /** The adapter from the filters of the model to test nodes. */
    protected SimpleLogicListAdapterInterface _adapter;

    /** The test node list being edited. */
    protected FilterLogicListInterface _filterLogicList;

    /** The cursor on the list; -1 when nothing is selected. */
    protected int _selectionIndex = -1;

    /** The selected test node. */
    protected FilterLogicTestNodeInterface _selectionModel = new DefaultFilterLogicTestNode();

    private Object _applicationData;

    private Locale _baseLocale;

    protected SimpleFilterListEditorModelBase() {
    }

    protected SimpleFilterListEditorModelBase(SimpleLogicListAdapterInterface adapter) {
        setAdapter(adapter);
    }

    public void setAdapter(SimpleLogicListAdapterInterface adapter) {
        _adapter = adapter;
        // The adapter is also the edited list, so list changes go straight to the adapter.
        _filterLogicList = adapter;
        // An old cursor would point into the previous list, so the selection is reset.
        _selectionIndex = -1;
        _selectionModel = new DefaultFilterLogicTestNode();
    }

    public SimpleLogicListAdapterInterface getAdapter() {
        return _adapter;
    }

    public FilterLogicListInterface getFilterLogicList() {
        return _filterLogicList;
    }

    public FilterItemListInterface getDataSource() {
        return _adapter == null ? null : _adapter.getDataSource();
    }

    /** The node to edit for a list node: the node itself when it can be changed, else a copy. */
    protected FilterLogicTestNodeInterface getChangableSelectionModel(FilterLogicTestNodeInterface node) {
        // Editable nodes are edited in place; other nodes are copied, so edits to the selection do
        // not reach the list until setSelection.
        if (node == null || node instanceof FilterLogicEditableTestNodeInterface) {
            return node;
        }
        return new DefaultFilterLogicTestNode(node);
    }

    public FilterLogicTestNodeInterface getSelection() {
        return _selectionModel;
    }

    public void setSelection(FilterLogicTestNodeInterface value) {
        // With no cursor, the value is appended and the cursor moves to it; if add returns false,
        // the cursor stays at -1.
        if (_selectionIndex == -1) {
            if (addSelection(value)) {
                _selectionIndex = _filterLogicList.getFilterList().size() - 1;
            }
        } else {
            // Replaces the node under the cursor, then takes the selection again from the stored
            // node.
            _filterLogicList.getFilterList().set(_selectionIndex, value);
            _selectionModel = getChangableSelectionModel((FilterLogicTestNodeInterface) _filterLogicList.getFilterList().get(_selectionIndex));
        }
    }

    public int getSelectionCursor() {
        return _selectionIndex;
    }

    public void setSelectionCursor(int index) {
        // index must be -1 or a valid list index; any other value makes List.get throw.
        _selectionIndex = index;
        if (index == -1) {
            _selectionModel = new DefaultFilterLogicTestNode();
        } else {
            _selectionModel = getChangableSelectionModel((FilterLogicTestNodeInterface) _filterLogicList.getFilterList().get(index));
        }
    }

    public int getSelectionCount() {
        return _filterLogicList == null ? 0 : _filterLogicList.getFilterList().size();
    }

    public boolean addSelection(FilterLogicTestNodeInterface value) {
        return _filterLogicList.getFilterList().add(value);
    }

    public void removeSelection() {
        // Needs a cursor: at -1, List.remove throws IndexOutOfBoundsException. Afterwards nothing
        // is selected.
        _filterLogicList.getFilterList().remove(_selectionIndex);
        _selectionIndex = -1;
        _selectionModel = new DefaultFilterLogicTestNode();
    }

    public void clear() {
        if (_filterLogicList != null) {
            _filterLogicList.getFilterList().clear();
        }
        _selectionIndex = -1;
        _selectionModel = new DefaultFilterLogicTestNode();
    }

    public boolean commitChanges() {
        return _adapter != null && _adapter.commitChanges();
    }

    /** Reads the test node list again from the filters, dropping the changes since the last commitChanges. */
    public void cancel() {
        // Only these two adapter types read their list again; with any other adapter the list
        // stays as it is, but the selection is still cleared.
        if (_adapter instanceof BusinessQueryFilterItemToSimpleLogicListAdapter) {
            ((BusinessQueryFilterItemToSimpleLogicListAdapter) _adapter).readFilterList();
        } else if (_adapter instanceof InformationMapFilterItemToSimpleLogicListAdapter) {
            ((InformationMapFilterItemToSimpleLogicListAdapter) _adapter).readFilterList();
        }
        _selectionIndex = -1;
        _selectionModel = new DefaultFilterLogicTestNode();
    }

    public Object getRootFilterObject() {
        return _adapter == null ? null : _adapter.getRootFilterObject();
    }

    public Object getApplicationData() {
        return _applicationData;
    }

    public void setApplicationData(Object data) {
        _applicationData = data;
    }

    public Locale getLocale() {
        // A null locale means the default locale, read on each call.
        return _baseLocale == null ? Locale.getDefault() : _baseLocale;
    }

    public void setLocale(Locale locale) {
        _baseLocale = locale;
    }
}
