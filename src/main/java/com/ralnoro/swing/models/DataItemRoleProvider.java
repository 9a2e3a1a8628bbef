package com.ralnoro.swing.models;

import java.util.List;

/**
 * Tells which data items of a query a view shows where: those on the slicer and those
 * hidden.
 */
public interface DataItemRoleProvider {

    /** @return the data items on the slicer (a list the caller may add to) */
    public List getSlicerDataItems();

    /** @return the hidden data items */
    public List getHiddenDataItems();
}
