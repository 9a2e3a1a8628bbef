package com.ralnoro.storage.jdbc;

import java.sql.ResultSet;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;

/**
 * The rows of a {@link java.sql.ResultSet} as a Swing {@link ComboBoxModel}, with the item
 * the user selected.
 */
public class JDBCToComboBoxModelAdapter extends JDBCToListModelAdapter implements ComboBoxModel {

    protected Object selectedItem;

    public JDBCToComboBoxModelAdapter(ResultSet resultSet) {
        super(resultSet);
    }

    public Object getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(Object anItem) {
        // Compared with equals, null included, so selecting the same item again fires no event.
        if (selectedItem == null ? anItem != null : !selectedItem.equals(anItem)) {
            selectedItem = anItem;
            // As Swing's own combo box models do, a selection change is a change of the
            // contents at index -1.
            fireListChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, -1, -1));
        }
    }
}
