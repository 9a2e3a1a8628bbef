package com.ralnoro.dataselectors.filters;

import java.util.Locale;

/**
 * The model of a filter list editor: the test nodes of the filters, a cursor on one of them
 * (the selection), and commit or cancel of the changes.
 */
public interface SimpleFilterListEditorModelInterface {

    FilterLogicListInterface getFilterLogicList();

    FilterItemListInterface getDataSource();

    FilterLogicTestNodeInterface getSelection();

    void setSelection(FilterLogicTestNodeInterface value);

    /**
     * The index of the selected test node, or -1 when none is selected.
     */
    int getSelectionCursor();

    void setSelectionCursor(int index);

    int getSelectionCount();

    boolean addSelection(FilterLogicTestNodeInterface value);

    /**
     * Removes the node under the cursor and clears the selection.
     */
    void removeSelection();

    /** Removes all the test nodes. */
    void clear();

    boolean commitChanges();

    void cancel();

    Object getRootFilterObject();

    Object getApplicationData();

    void setApplicationData(Object data);

    Locale getLocale();

    void setLocale(Locale locale);
}
