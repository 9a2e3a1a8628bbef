package com.ralnoro.swing.dataselectors.editors;

/**
 * An editor of the expression of a filter item.
 */
public interface FilterItemEditorInterface extends EditorInterface {

    /** Sets the filter item's data (an expression or a filter value) to edit, or null. */
    public void setFilterItemData(Object filterItemData);

    /** @return the edited data (a filter value), or null */
    public Object getFilterItemData();

    /** Sets the kind of filter item edited (its data type). */
    public void setFilterItemType(int filterItemType);

    /** Sets whether the user may change the kind of the item. */
    public void setUserCanChangeType(boolean enabled);
}
