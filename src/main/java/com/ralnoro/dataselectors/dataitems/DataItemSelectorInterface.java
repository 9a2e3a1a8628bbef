package com.ralnoro.dataselectors.dataitems;

import com.ralnoro.util.RoleInterface;
import com.ralnoro.util.transforms.TransformInterface;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.tree.TreeModel;

/**
 * The model of a data item selector: the roles of a query (rows, columns, ...) with the
 * data items that are in each and that can be put in each, and the query type (detail or
 * summary).
 */
public interface DataItemSelectorInterface {

    /** @return the roles, each with its items and available items */
    public RoleInterface[] getRoles();

    /** @return the tree of the items that can be put in the role (the first role for null) */
    public TreeModel getAvailableTreeModel(TransformInterface transform, String selectedRole);

    /** @return the tree of the items in the role */
    public TreeModel getSelectedTreeModel(TransformInterface transform, String selectedRole);

    /** @return the items of the model, ids to items */
    public Map getDataItemMap();

    /** Sets the items the user has selected, by id. */
    public void setSelectedItems(String[] items);

    /** Sets the query type ("detail" or "summary") and the selected items' usage to match. */
    public void setSelectedItemsQueryType(String queryType);

    public String getQueryType();

    /**
     * Sets the query type. Use setSelectedItemsQueryType to make the selected items' usage match
     * as well.
     */
    public void setQueryType(String queryType);

    /** Undoes or keeps the changes as the mode ("CANCEL", "COMMIT") says and drops the state. */
    public void cleanUp(String mode);

    /** @return the status text to show, or null */
    public String getStatusMessage();

    /**
     * Sets the locale of the model's texts.
     */
    public void setLocale(Locale locale);

    public Locale getLocale();

    /** @return the ids of the items that can be put in some role */
    public List getAvailableEnabledNodeIds(String selectedRole);
}
