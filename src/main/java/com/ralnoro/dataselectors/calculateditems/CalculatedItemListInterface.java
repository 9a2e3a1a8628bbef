package com.ralnoro.dataselectors.calculateditems;

import com.ralnoro.expressions.visuals.DataSourceTreeInterface;
import com.ralnoro.expressions.visuals.FunctionTreeInterface;
import com.ralnoro.expressions.visuals.OperationListInterface;
import com.ralnoro.swing.visuals.dataselectors.format.FormatAdapterInterface;

import java.util.List;

/**
 * The model of a calculated item selector: the calculated items of a business model or a
 * query, a selection cursor over them, and the commit that writes them back.
 */
public interface CalculatedItemListInterface {

    public String getName();

    public void setName(String name);

    public String getDescription();

    public void setDescription(String description);

    /** @return the calculated items (CalculatedItemInterface objects) */
    public List getCalculatedItemList();

    /** Writes the items into the business model. @return true on success */
    public boolean commitChanges();

    /** @return a new item that is not in the list yet */
    public CalculatedItemInterface newCalculatedItem();

    /** @return a new item with the values of the given one */
    public CalculatedItemInterface newCalculatedItem(CalculatedItemInterface toBeCloned);

    /**
     * An item from newCalculatedItem joins the list only through this call; the result tells
     * whether it was added.
     */
    public boolean addCalculatedItem(CalculatedItemInterface value);

    public boolean isCalculatedItemSelected();

    public void clearSelectionCursor();

    public int getSelectionCount();

    /**
     * The position of the selected item in getCalculatedItemList.
     */
    public int getSelectionCursor();

    public void setSelectionCursor(int selectionCursor);

    /**
     * The item at the selection cursor; isCalculatedItemSelected says whether there is one.
     */
    public CalculatedItemInterface getSelectedCalculatedItem();

    /**
     * Replaces the item at the selection cursor with the given one.
     */
    public void updateSelectedCalculatedItem(CalculatedItemInterface value);

    public void removeSelectedCalculatedItem();

    public void removeAllCalculatedItems();

    /**
     * Ask this before removeAllCalculatedItems.
     */
    public boolean canRemoveAllCalculatedItems();

    public boolean getLevelHasMembers();

    public String[] getMeasureNames();

    /**
     * Takes a level id, where the item's version takes a level name.
     */
    public String[] getMemberNames(String levelID);

    public String[] getLevelNames(boolean includeHierarchyName);

    public DataSourceTreeInterface getDataSourceTree();

    public FunctionTreeInterface getFunctionListTree();

    public OperationListInterface getOperationList();

    public int getMaxOutputObservations();

    public void setMaxOutputObservations(int max);

    /** @return the format chooser of the items, or null */
    public FormatAdapterInterface getFormatAdapter();
}
