package com.ralnoro.swing.dataselectors.editors;

import java.util.Map;

/**
 * An editor of the qualifiers of an OLAP measure filter: a member of each other hierarchy
 * of the query that the measure is taken at.
 */
public interface QualifiersEditorInterface extends EditorInterface {

    /** Sets the id of the item (hierarchy or dimension) that is not offered for qualifying. */
    public void skipItem(String itemID);

    /** Sets the members chosen at first: positions (Integer) to unique member names. */
    public void initialValues(Map values);

    /** Sets the shown name of the qualified item. */
    public void itemName(String name);

    /** @return the members chosen: positions (Integer) to unique member names */
    public Map selectedValues();
}
