package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSelectionImpl
extends AbstractBusinessModel
implements DataSelection, CancelQuerySupport.CancellableQuery, ExplicitJoinPathSupport {

    private static final List EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE;

    private List selectedItems = ListUtils.newList();
    private Map cachedSelectedItemsByRole = new HashMap();
    private List cachedResultItems = ListUtils.newCOWList();
    private QueryProperties queryProperties = new QueryProperties();
    private String emptyDataFormat = "";
    private String subTotalColumnLabel;
    
    private String getSubTotalColumnLabel() {
    	// The label from the message bundle is used while no label has been set.
    	return this.subTotalColumnLabel != null ? this.subTotalColumnLabel : getMessage("BusinessQueryImplSubTotalLabel.txt");
    }

    /**
    * @see com.ralnoro.iquery.metadata.business.BusinessModel#setSolveOrderPrecedence(List)
    */
    public void setSolveOrderPrecedence(List solveOrderPrecedence) {
        String msg = getMessage("DataSelectionImpl.SettingSolveOrderPrecedenceNotImplemented.txt");
        throw new UnsupportedOperationException(msg);
    }

    /**
      * @see com.ralnoro.iquery.metadata.business.BusinessModel#getSolveOrderPrecedence()
      */
    public List getSolveOrderPrecedence() {
        // A new empty list is returned on each call, because setting the precedence is not
        // supported.
        return ListUtils.newList(0);
    }

    /**
     * @inheritDoc
     */
    public boolean getQueryProperty(final BusinessQueryProperty key) {
        if (null == key) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplkeyNull.txt"));
        }
        final Boolean value = (Boolean) queryProperties.get(key);
        // A property that was never set reads as false.
        return (value == null ? false : value.booleanValue());
    }

    /**
     * Returns the query properties of this data selection.
     * @return the query properties
     */
    QueryProperties getQueryProperties() {
        return queryProperties;
    }

    /**
     * @inheritDoc
     */
    public void setQueryProperty(final BusinessQueryProperty key, final boolean value)
    throws MetadataException {
        setQueryPropertyCheck(key, value);
        // The change event fires only when set reports a change, so setting the same value again
        // fires nothing.
        if (queryProperties.set(key, value)) {
            fireChangeEvent("A query property has changed");
        }
    }

    /**
     * Checks that the given query property may be set on this data selection.
     * @param key - the input property key
     * @param value - the new value to set
     * @throws MetadataException if the property is not supported
     */
    protected void setQueryPropertyCheck(BusinessQueryProperty key, boolean value) throws MetadataException {
        // A property is rejected only when it is one of the listed keys and its matching action is
        // unsupported; any other key passes this check.
        if (null == key) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplQueryPropertyNoNull.txt"));
        }

        //otherwise, check to see if supported
        if ((key == BusinessQueryProperty.RETURN_DISTINCT_VALUES) &&
        (false == isActionSupported(BusinessQueryActionType.PROPERTY_RETURN_DISTINCT_VALUES))) {
            throw new MetadataException(
                    getMessageFormatter("DataSelectionImplPROPERTY_RETURN_DISTINCT_VALUESNotSupported.txt"));
        }

        if ((key == BusinessQueryProperty.EXCLUDE_EMPTY_DATA) &&
        (false == isActionSupported(BusinessQueryActionType.PROPERTY_EXCLUDE_EMPTY_DATA))) {
            throw new MetadataException(
                    getMessageFormatter("DataSelectionImplPROPERTY_EXCLUDE_EMPTY_DATANotSupported.txt"));
        }

        if ((key == BusinessQueryProperty.RETURN_UNFORMATTED_DATA) &&
            (false == isActionSupported(BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA))) {
                throw new MetadataException(
                        getMessageFormatter("DataSelectionImplPROPERTY_RETURN_UNFORMATTED_DATANotSupported.txt")); //$NON-NLS-1$
            }

        if ((key == BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION) &&
                (false == isActionSupported(BusinessQueryActionType.PROPERTY_INLINE_SETOPERATIONDATASELECTION))) {
                    throw new MetadataException(
                            getMessageFormatter("DataSelectionImplPROPERTY_INLINE_SETOPERATIONDATASELECTION.txt")); //$NON-NLS-1$
                }

        if ((key == BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS) &&
                (false == isActionSupported(BusinessQueryActionType.PROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS))) {
            throw new MetadataException(
                    getMessageFormatter("DataSelectionImplPROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS.txt")); //$NON-NLS-1$
        }

        if ((key == BusinessQueryProperty.JOIN_PATH_OPTIMIZATIONS_DISABLED) && (false == isActionSupported(BusinessQueryActionType.PROPERTY_JOIN_PATH_OPTIMIZATIONS_DISABLED))) { 
        	throw new MetadataException(getMessageFormatter("DataSelectionImpl.PROPERTY_JOIN_PATH_OPIMIZATIONS_DISABLED.NotSupported.txt"));
        }

    }


    /**
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getEmptyDataFormat
     */
    public String getEmptyDataFormat() {
        return emptyDataFormat;
    }

    /**
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#setEmptyDataFormat
     */
    public void setEmptyDataFormat(final String replacementString) throws MetadataException {
        if (replacementString == null) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplNullEmptyData.txt"));
        }
        // A null argument is rejected before the action check, and the stored value changes only
        // after both checks pass. An empty string is accepted.
        if (!isActionSupported(BusinessQueryActionType.FORMAT_EMPTY)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplFORMAT_EMPTYNotSupported.txt"));
        }
        emptyDataFormat = replacementString;
        fireChangeEvent("The empty data format has changed");
    }

    /**
    * Could be overridden in order to provide the events that cause the query's definition to change (different resultset results)
    * @return List of event identifiers
    * @see #fireChangeEvent(String)
    */
    protected List getEventsThatCauseQueryDefinitionToChange() {
        return EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE;
    }

    /**
    * Fire a change event with the specified identifier
    * If the identifier is contained in the result from getEventsThatCauseQueryDefinitionToChange
    * a second event is fired
    * @see #getEventsThatCauseQueryDefinitionToChange
    */
    protected void fireChangeEvent(String eventID) {
        super.fireChangeEvent(eventID);
        List events = getEventsThatCauseQueryDefinitionToChange();
        // A listed event ID fires twice: first the specific event, then a generic
        // definition-changed event. Subclasses choose which IDs trigger the second event by
        // overriding getEventsThatCauseQueryDefinitionToChange.
        if (events.contains(eventID)) {
            super.fireChangeEvent("The query's definition has changed and may cause different resultset results since prior to the definition change.");
        }
    }

    /**
     * @see com.ralnoro.iquery.metadata.business.DataSelection#addResultItem(DataItem, Role)
     */
    public void addResultItem(DataItem dataItem, Role role)
    throws MetadataException {
        Utils.ensureNonNullArgument(dataItem);
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        warnOfPotentialIllegalModelUsage(dataItem);

        addDataItemToSelectedItems(dataItem, role);

        // The cached result and role lists are rebuilt before the event fires so that listeners
        // already read the new state.
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }


    /**
     * @see com.ralnoro.iquery.metadata.business.DataSelection#addResultItems(List, Role)
     */
    public void addResultItems(List dataItems, Role role)
    throws MetadataException {
        Utils.ensureNonNullArgument(dataItems);
        Class[] allowedTypes =
          {DataItemImpl.class,
           DataItemReferenceImpl.class};

        // Only DataItemImpl and DataItemReferenceImpl instances are accepted; the check runs
        // before anything is added, so a bad element leaves the list untouched.
        if (!Utils.checkObjectTypes(dataItems, allowedTypes)) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplAllObjectsNotDataItem.txt"));
        }
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        warnOfPotentialIllegalModelUsage(dataItems);
        Iterator iterator = dataItems.iterator();
        while (iterator.hasNext()) {
            DataItem dataItem = (DataItem)iterator.next();
            addDataItemToSelectedItems(dataItem, role);
        }
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }

    private void addDataItemToSelectedItems(DataItem dataItem, Role role) {
      SelectedItem newItem = new SelectedItem(dataItem, role);
      newItem.addListener(this);

      // If the data item is already selected, its entry is replaced in place, keeping its position
      // and taking the new role. Otherwise the item is appended to the end.
      int index = getIndexOfSelectedItemFor(dataItem);
      if (index != -1) {
          // The replaced SelectedItem keeps this model registered as its listener, because
          // removeListener is not called on it here.
          selectedItems.set(index, newItem);
      } else {
          selectedItems.add(newItem);
      }
    }


    private boolean checkRelativeTimeMeasure()
    {
        boolean isTimePresent = false;
        boolean isValid = true;

        TimeExpressionMeasure timeExpressionMeasure = null;  // Qualifying Relative Time Expression Measure
        Role role = null;  // Role where timeDimension is present
        Role roleOfTimeMeasure = null;  // Role where TimeExpressionMeasure is present

        Iterator itSelectedItems = selectedItems.iterator();
        SelectedItem selectedItem = null;
        DataItem dataItem = null;
        ExpressionInterface dataItemExpression;

        while (itSelectedItems.hasNext()) {

            selectedItem = (SelectedItem)itSelectedItems.next();
            dataItem = selectedItem.getItem();
            dataItemExpression = dataItem.getExpression();

            int dimType;

            // Starting at 3 means items that match none of the branches below never count as a
            // time dimension.
            dimType = 3;

            try {
                // Always check the availability and usability before trying to evaluate the Resource
                if (dataItem.getReasonsUnusable().size() == 0) {
                    if (dataItemExpression instanceof TimeExpressionMeasure) {
                        timeExpressionMeasure = (TimeExpressionMeasure)dataItemExpression;
                        roleOfTimeMeasure = getResultItemRole(dataItem);
                    }
                    else if (dataItemExpression instanceof OMAHierarchy) {
                        Dimension omaDimension = ((OMAHierarchy)dataItemExpression).getOwningDimension();
                        dimType = omaDimension.getDimensionType();
                    } else if (dataItemExpression instanceof ResourceAwareStringExpression &&
                               !dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE)) {
                        dimType = BusinessQueryOLAPUtil.getDimensionType(dataItem.getBusinessModel(), dataItemExpression);
                        // A dimension type of 1 is treated the same as 0, so both count as a time
                        // dimension in the check below.
                        if (dimType == 1) {
                            dimType = 0;
                        }
                    }

                    // dimension type 0 marks a time dimension
                    if (dimType == 0) {
                        isTimePresent = true;
                        // When several time dimensions are present, only the role of the last one
                        // found is kept for the check below.
                        role = getResultItemRole(dataItem);
                    }
                }
            } catch (MetadataException e) {
                Object[] msgArgs2 = new Object[] {
                    e.getLocalizedMessage(),
                    IQDataServicesResourceBundle.getStringResource("DataSelectionImplTimeMeasureCheckFailure.txt")
                };
                ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
                Logger.error(msF.toString(), this, e);
                // Any metadata failure while inspecting an item stops the scan and makes the whole
                // check return false.
                isValid = false;
                break;
            }
        }

        // The result is invalid when a time measure is selected with no time dimension, or when
        // the measure's role is an output result role but the time dimension's role is not. With
        // no time measure selected, the result is always true.
        if (isValid && roleOfTimeMeasure != null) {
            if (timeExpressionMeasure != null && !isTimePresent) {
                isValid = false;
            } else if (!Role.isOutputResultRole(this, role) && Role.isOutputResultRole(this, roleOfTimeMeasure)) {
                isValid = false;
            }
        }

        return isValid;
    }

    /**
    * @see com.ralnoro.iquery.metadata.business.DataSelection#insertResultItemsAt(DataItem, Role, int)
    */
    public void insertResultItemsAt(DataItem dataItem, Role role, int index) throws MetadataException {
        if (dataItem == null) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplMapItemNull.txt"));
        }
        if (index < 0) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplIndexValueZero.txt"));
        }
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }

        // The new SelectedItem is created here, so the duplicate check and the listener
        // registration happen in insertSelectedItemAt.
        insertSelectedItemAt(new SelectedItem(dataItem, role), index);
    }

    /**
    * @see com.ralnoro.iquery.metadata.business.DataSelection#insertSelectedItemAt(SelectedItem, int)
    */
    public void insertSelectedItemAt(SelectedItem item, int index) throws MetadataException {
        if (item == null) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplMapItemNull.txt"));
        }
        if (index < 0) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplIndexValueZero.txt"));
        }
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }

        // make sure the item has not already been inserted in the list
        DataItem dataItem = item.getItem();
        int indexOf = getIndexOfSelectedItemFor(dataItem);
        if (indexOf == -1) {
            int numOfItems = selectedItems.size();
            // An index past the end appends rather than throwing. For example, index 10 with 3
            // items adds the item at position 3.
            if (index <= numOfItems) {
                selectedItems.add(index, item);
            } else {
                selectedItems.add(item);
            }
            item.addListener(this);

            rebuildCachedItems();
            fireChangeEvent("The list of result items has changed");
        } else {
            // Unlike addResultItem, inserting a data item that is already selected is an error
            // rather than a replacement.
            throw new MetadataException(
                getMessageFormatter("BusinessQueryImplDataItemExist.fmt.txt",
                                  new Object[] { dataItem.getIdentityString() }));
        }
    }

    /**
    * @see com.ralnoro.iquery.metadata.business.DataSelection#removeResultItem(DataItem)
    */
    public void removeResultItem(DataItem dataItem)
      throws MetadataException {
        Utils.ensureNonNullArgument(dataItem);
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        removeSelectedItem(dataItem);

        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }


    /**
    * @see com.ralnoro.iquery.metadata.business.DataSelection#removeResultItems(List)
    */
    public void removeResultItems(List dataItems)
    throws MetadataException {
        // A null list skips the removal and fires no event, but the action check still runs first
        // and can throw.
        dataItems = getDefensiveCopy(dataItems);
        Object item;
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        if (dataItems != null) {
            Iterator iterator = dataItems.iterator();
            while (iterator.hasNext()) {
                item = iterator.next();
                // Elements that are not DataItems are ignored silently.
                if (item instanceof DataItem) {
                    removeSelectedItem((DataItem)item);
                }
            }
            rebuildCachedItems();
            fireChangeEvent("The list of result items has changed");
        }
    }

    /**
    * @see com.ralnoro.iquery.metadata.business.DataSelection#removeSelectedItem(SelectedItem)
    */
    public void removeSelectedItem(SelectedItem item) throws MetadataException {
        Utils.ensureNonNullArgument(item);
        removeSelectedItem(item.getItem());
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }

    /**
    * Helper method that removes the selected item related to the dataItem.
    * If such selected item cannot be found, then nothing will happen.
    */
    private void removeSelectedItem(DataItem dataItem) {
        // Matching steps are removed before the selected item, and this happens even when the data
        // item is not currently selected.
        checkDataItemToBeDeletedForSteps(dataItem);
        int indexOf = getIndexOfSelectedItemFor(dataItem);
        if (indexOf != -1) {
            SelectedItem item = (SelectedItem)selectedItems.get(indexOf);
            // The listener is detached before the item leaves the list so that a removed item no
            // longer notifies this model.
            item.removeListener(this);
            selectedItems.remove(indexOf);
        }
    }

    /**
     * This method checks step objects to see if a step contains the dataitem.
     * If so, that step is removed.
     * @param dataItem
     */
    private void checkDataItemToBeDeletedForSteps(DataItem dataItem) {
        // Only items built on string, constant or resource-aware string expressions are checked
        // against steps; other expression types return without any change.
        ExpressionInterface e = dataItem.getExpression();
        if (e instanceof StringExpression || 
            e instanceof ConstantExpression ||
            e instanceof ResourceAwareStringExpression) {

            Role role = null;
            try {
                role = getResultItemRole(dataItem);
            } catch (MetadataException ee) {
                ee.printStackTrace();
                Logger.error(getMessage("DataSelectionImplResultItemCantRemove.txt"), this);
            }
            // Steps are looked up only for ROW and COLUMN; if the role lookup failed, role stays
            // null and no step is removed.
            if (role == Role.ROW || role == Role.COLUMN) {
                List steps = getSteps(role);

                if (steps == null)
                    return;
                Iterator iStep = steps.iterator();
                DataItem da;
                int ct = 0;
            
                BusinessModel mod = getBusinessModel();
                List businessItems = mod.getResources(BusinessItem.class);
                Iterator businessI = businessItems.iterator();
            
                String da1 = "";
                String da2 = "";
                while (iStep.hasNext()) {
                    StepInterface step = (StepInterface) iStep.next();
                    // The second argument is passed straight to the step as the depth of its
                    // resource search.
                    List dataItemsInStep = step.getResources(DataItem.class, 65535);
                    Iterator dataI = dataItemsInStep.iterator();
                    while (dataI.hasNext()) {
                        da = (DataItem)dataI.next();
                        BusinessItem bi = null;
                    
                        boolean found = false;
                        //find out if a business item with the dataItem's label exists in the model
                        while (businessI.hasNext()) {
                            bi = (BusinessItem)businessI.next();
                            // This inner iterator is created once, outside both step loops, so it
                            // is used up by the first data item examined; every later data item
                            // sees found keep its value from that first pass.
                            if (bi.getLabel().equals(dataItem.getLabel())) {
                                found = true;
                            }
                        }
                    
                        try {
                            da1 = dataItem.getID();
                            da2 = da.getID();
                        } catch (MetadataException ee) {
                            ee.printStackTrace();
                            Logger.error(getMessage("DataSelectionImplResultItemCantRemove.txt"), this);
                            break;
                        }
                        if (found == true && da1.equals(da2)) {
                            try {
                                // The value of ct counts the data items visited across all steps,
                                // not the steps themselves, and it is passed to removeStep as the
                                // position to remove.
                                removeStep(ct, role);
                            } catch (MetadataException ee) {
                                ee.printStackTrace();
                                Logger.error(getMessage("DataSelectionImplResultItemCantRemove.txt"), this);
                                break;
                            }
                            // After a match only the current step's data items stop being scanned;
                            // the loop over steps continues.
                            break;
                        }
                        ct++;
                    }
                }
            }
        }
    }

    /**
    * @see com.ralnoro.iquery.metadata.business.DataSelection#setResultItems(List)
    */
    public void setResultItems(List dataItems) throws MetadataException {
        dataItems = getDefensiveCopy(dataItems);
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }

        // remove all old items
        SelectedItem item;
        // Listeners on the old items are detached first, so a replaced item no longer notifies
        // this model.
        Iterator iterator = selectedItems.iterator();
        while (iterator.hasNext()) {
            item = (SelectedItem)iterator.next();
            item.removeListener(this);
        }
        selectedItems.clear();

        DataItem dataItem;
        SelectedItem selectedItem;
        iterator = dataItems.iterator();
        while (iterator.hasNext()) {
            // Each element must be a DataItem, or a ClassCastException is thrown after the old
            // items have already been cleared. New items get no role argument here.
            dataItem = (DataItem)iterator.next();
            selectedItem = new SelectedItem(dataItem);
            selectedItem.addListener(this);
            selectedItems.add(selectedItem);
        }
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }

    /**
      * @see com.ralnoro.iquery.metadata.business.DataSelection#setSelectedItems(java.util.List)
      */
    public void setSelectedItems(List newSelectedItems) throws MetadataException {
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }

        if (newSelectedItems != null) {
            // check for duplicate items in the list that is passed in
            Map tempMapOfDataItems = new HashMap();
            Iterator iterator = newSelectedItems.iterator();
            while(iterator.hasNext()) {
                Object item = iterator.next();
                // Every element must be a SelectedItem with a non-null data item; these checks run
                // before the old items are cleared so that bad input leaves the selection
                // unchanged.
                if (!(item instanceof SelectedItem)) {
                    throw new MetadataException(
                        getMessageFormatter("DataSelectionImpl.SetSelectedItems.NonSelectedItem.txt"));
                }

                SelectedItem selectedItem = (SelectedItem)item;
                DataItem di = selectedItem.getItem();
                if (di == null) {
                    throw new MetadataException(
                        getMessageFormatter("DataSelectionImpl.SetSelectedItems.NullDataItem.txt"));
                }

                if (tempMapOfDataItems.containsKey(di)) {
                    // A data item may appear only once, so the whole list is rejected before any
                    // state changes and the current selection stays intact on failure.
                    throw new MetadataException(
                        getMessageFormatter("DataSelectionImpl.SetSelectedItems.DuplicateItem.fmt",
                                          new Object[] {di}));
                } else {
                    tempMapOfDataItems.put(di, null);
                }
            }
            tempMapOfDataItems.clear();
        }

        SelectedItem item;
        Iterator iterator = selectedItems.iterator();
        while (iterator.hasNext()) {
            item = (SelectedItem)iterator.next();
            item.removeListener(this);
        }
        selectedItems.clear();

        if (newSelectedItems != null) {
            SelectedItem selectedItem;
            for (iterator = newSelectedItems.iterator(); iterator.hasNext();) {
                selectedItem = (SelectedItem)iterator.next();
                selectedItem.addListener(this);
                selectedItems.add(selectedItem);
            }
        }
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }

    /**
      * Returns a list of selected items.
      * @return list of selected items.
      */
    public List getSelectedItems() {
        // Callers get a new list, so changing it does not alter this selection.
        return ListUtils.newList(selectedItems);
    }

    /**
      * Returns a list of selected items with the given role.
      * @param withThisRole Only items with this role will be returned in the list.
      * @return list of selected items.
      */
    public List getSelectedItems(Role withThisRole)
    throws MetadataException {
        // Each cache entry is an Object array whose first element holds the list of selected items
        // for that role; a role with no entry yields a new empty list.
        Object selectedItemsWithRole[] = (Object[])cachedSelectedItemsByRole.get(withThisRole);

        List results;
        if (selectedItemsWithRole != null) {
            results = ListUtils.newCOWList((List)selectedItemsWithRole[0]);
        } else {
            results = ListUtils.newList();
        }
        return results;
    }

    /**
    * @see com.ralnoro.iquery.metadata.business.DataSelection#getResultItems()
    */
    public List getResultItems() {
      // Each call copies the cached list, so later rebuilds do not show through to earlier
      // callers.
      return ListUtils.newCOWList(cachedResultItems);
    }
}
