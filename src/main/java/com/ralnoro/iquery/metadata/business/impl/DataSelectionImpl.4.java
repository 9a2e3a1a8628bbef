package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ListUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSelectionImpl extends AbstractBusinessModel
        implements
            DataSelection,
            CancelQuerySupport.CancellableQuery,
            ExplicitJoinPathSupport {

    private List selectedItems = ListUtils.newList();
    private Map cachedSelectedItemsByRole = new HashMap();
    private List filters = ListUtils.newList();

    // Lazily resolved class objects, filled in through class$
    static Class class$com$sas$iquery$metadata$business$Governing;
    static Class class$com$sas$iquery$metadata$business$DrillThroughToDetail;
    static Class class$com$sas$iquery$metadata$business$RequiredDataSources;
    static Class class$com$sas$iquery$metadata$expr$FractionOfTotalExpression;

    private class DataItemsReasonsHolder {
        List _dataItems = new ArrayList();
        List _reasons = new ArrayList();

        public DataItemsReasonsHolder() {
        }

        private List getDataItems() {
            return _dataItems;
        }
        private List getReasons() {
            return _reasons;
        }
    }
    
    /**
     * A combination of result items and the parents result items minus the intersection of the two.
     * 
     * @return the list of data items that are related to the resources used in this model and its parents relative to the current model.
     */
    public List getEffectiveResultItems() {
        
        List returnValue = null;
        BusinessQuery parentQuery = getParentQuery();
        
        boolean ignoreParentEffectiveItems =
            getQueryProperty(BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS);
    
        if (parentQuery != null && ! ignoreParentEffectiveItems) {
    
            List resultItems = getResultItems();
            returnValue = ListUtils.newList( resultItems );
    
            List parentResultItems = parentQuery.getEffectiveResultItems();
            Iterator it = parentResultItems.iterator();
    
            while (it.hasNext()) {
                DataItem item = (DataItem) it.next();
    
                // Items already present by equals are skipped, so a shared item appears once, at
                // its position in this query's result items.
                if (!returnValue.contains(item)) {
                    boolean found = false;
    
                    // Look through this query's result items to see if there
                    // are any items which reference this parent item. If there are,
                    // then the referencing result item takes precedence.
                    Iterator riIT = resultItems.iterator();
                    while (riIT.hasNext()) {
                        DataItem resultItem = (DataItem) riIT.next();
                        // A local reference to the parent item hides the parent item itself; the
                        // test is identity against the reference's direct base only, not a chain
                        // of references.
                        if (resultItem instanceof DataItemReference &&
                            ( (DataItemReference) resultItem).getBaseDataItem() == item) {
                            found = true;
                            break;
                        }
                    }
    
                    if (!found) {
                        returnValue.add(item);
                    }
                }
            }
    
        } else {
            // Without a parent, or when the property says to ignore it, the plain result items are
            // returned as they are, not a copy.
            returnValue = getResultItems();
        }
    
        return returnValue;
    }

    /**
     * Returns the rules of the given type that apply to this data selection.
     * @param type the type of rule.
     * @return the list of the effective rules for this data selection and the cascading models.
     */
    public List getRelevantRules(Class type) {
        return getEffectiveRules(type);
    }
    
    /**
     * This is the method that implements the functionality for {@link #getRelevantRules}
     * @param type the type of rule.
     * @return the list of the effective rules of the given type.
     */
    public List getEffectiveRules(Class type) {

        List returnList = ListUtils.newList();
    
        BusinessModel businessModel = getBusinessModel();
    
        // These three rule types resolve to the single most specific instance instead of a merged
        // list; all other types collect from this model and its ancestors through getObjects(true,
        // type).
        if ((class$com$sas$iquery$metadata$business$Governing == null
                    ? (class$com$sas$iquery$metadata$business$Governing = class$("com.ralnoro.iquery.metadata.business.Governing"))
                    : class$com$sas$iquery$metadata$business$Governing).isAssignableFrom(type) ||
            (class$com$sas$iquery$metadata$business$DrillThroughToDetail == null
                    ? (class$com$sas$iquery$metadata$business$DrillThroughToDetail = class$("com.ralnoro.iquery.metadata.business.DrillThroughToDetail"))
                    : class$com$sas$iquery$metadata$business$DrillThroughToDetail).isAssignableFrom(type) ||
            (class$com$sas$iquery$metadata$business$RequiredDataSources == null
                    ? (class$com$sas$iquery$metadata$business$RequiredDataSources = class$("com.ralnoro.iquery.metadata.business.RequiredDataSources"))
                    : class$com$sas$iquery$metadata$business$RequiredDataSources).isAssignableFrom(type)) {
    
            // these are effective objects, so get the most specific variant
            // first look to see what's on the current model
            List tmpList = businessModel.getObjects(false, type);
    
            BusinessModel parentModel = businessModel.getParentBusinessModel();
    
            // while we haven't found one continue looking in the parent
            while (parentModel != null && tmpList.size() == 0) {
                businessModel = parentModel;
                tmpList = businessModel.getObjects(false, type);
                parentModel = businessModel.getParentBusinessModel();
    
            }
    
            int len = tmpList.size();
    
            // Of several matches on the winning model only the last one is returned, so
            // later-added rules override earlier ones.
            if (len > 0) {
                // we found one, so take the last element
                returnList.add(tmpList.get(len-1));
            }
    
        } else {
    
            returnList = businessModel.getObjects(true, type);
        }
    
        return returnList;
    }

    public Role getResultItemRole(DataItem dataItem) throws MetadataException {
        Role returnValue = null;
        SelectedItem item = null;

        // Get the index of the selected item in the list of selected items
        int indexOf = getIndexOfSelectedItemFor(dataItem);

        if (indexOf != -1) {
            // This DataItem is explicitly a result item
            item = (SelectedItem) selectedItems.get(indexOf);
        }

        // An explicit selected item reports its own role, which may be null; an item that is only
        // inherited through the parent query reports HIDDEN; anything else returns null.
        if (item != null) {
            returnValue = item.getRole();
        } else if (getEffectiveResultItems().contains(dataItem)) {
            returnValue = Role.HIDDEN;
        }

        return returnValue;
    }

    /**
     * Sets the role of a result item that is currently a selected item.
     * @param dataItem the data item whose role is being set.
     * @param role the role for the item in the selected data model.
     * @throws MetadataException if result items are not supported or the item
     * is not a selected item.
     */
    public void setResultItemRole(DataItem dataItem, Role role)
            throws MetadataException {

        if (dataItem == null) {
            throw new IllegalArgumentException(
                    getMessage("BusinessQueryImplMapItemNull.txt"));
        }

        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(
                    getMessageFormatter(
                            "DataSelectionImplAddResultItemNotEnabled.txt"));
        }

        SelectedItem selectedItem = null;

        // Get the index of the selected item in the list of selected items
        int indexOf = getIndexOfSelectedItemFor(dataItem);

        if (indexOf != -1) {
            selectedItem = (SelectedItem) selectedItems.get(indexOf);
        }

        // Only existing selected items can change role; the role caches are rebuilt after each
        // change so that getResultItems(Role) reflects it.
        if (selectedItem != null) {
            // The data item is a currently selected item
            selectedItem.setRole(role);
            rebuildCachedItems();
        }
        else {
            // The data item is not currently in the list
            // We do not support adding new items to a report.
            throw new MetadataException(
                    getMessageFormatter(
                            "BusinessQueryImplDataItemNotResult.txt"));
        }

    }

    public List getResultItems(Role withThisRole) {

        Object cachedSelectedItemsWithRole[] =
            (Object[]) cachedSelectedItemsByRole.get(withThisRole);

        List results;
        // The cache maps a role to an array whose second element holds the item list; a role with
        // no entry yields a fresh empty list rather than null.
        if (cachedSelectedItemsWithRole != null) {
            results = ListUtils.newCOWList(
                    (List) cachedSelectedItemsWithRole[1]);
        }
        else {
            // Make a blank list
            results = ListUtils.newList();
        }
        return results;

    }

    private int getIndexOfSelectedItemFor(DataItem dataItem) {

        int index = -1;

        int numOfItems = selectedItems.size();
        // The loop stops at the first equal item, so with duplicates the earliest index is
        // returned; -1 means not selected.
        for (int lIndex = 0; lIndex < numOfItems && index == -1; lIndex++) {
            SelectedItem item = (SelectedItem) selectedItems.get(lIndex);
            DataItem selectedDataItem = item.getItem();

            // equals is called on the selected item, so a null dataItem simply yields -1 here.
            if (selectedDataItem.equals(dataItem)) {
                index = lIndex;
            }
        }

        return index;
    }


    
    public StructureOfData getInputStructure() {
    	return super.getStructure();
    }

    private void getReasonsFilterAssignmentsNotValid(List reasons,
            StructureOfData inputStructure) {

        Iterator iterator;
        FilterItem filter;
        Reason reason;
        List exprs;
        
        // check for any fraction of total expressions in filters
        for (iterator = filters.iterator(); iterator.hasNext();) {
            filter = (FilterItem) iterator.next();
            
            // Every FractionOfTotalExpression found in a filter's resources yields one reason, so
            // a filter holding two such expressions reports twice; this check runs for relational
            // and OLAP alike.
            exprs = filter.getResources((class$com$sas$iquery$metadata$expr$FractionOfTotalExpression == null) ?
                                        (class$com$sas$iquery$metadata$expr$FractionOfTotalExpression = class$("com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression")) :
                                         class$com$sas$iquery$metadata$expr$FractionOfTotalExpression, 0xffff);
    
            for (Iterator iter = exprs.iterator(); iter.hasNext();) {
                FractionOfTotalExpression fote = (FractionOfTotalExpression)iter.next();
                String filterText = filter.getIdentityString();
                String filterExpressionText = ""+filter.getExpression();
                String offendingFoTText = ""+fote;
                try {
                    // The readable text replaces the plain toString form only when conversion
                    // succeeds; on failure the toString text is kept and a warning is logged.
                    filterExpressionText = StringExpressionUtil.getInstance().getReadableText(filter.getExpression());
                }
                catch (MetadataException e) {
                    Logger.warn("MetadataException encountered getting StringExpression for FOT.", this);
                }
                String msgKey = "DataSelectionImpl.Filters.FractionOfTotal.fmt.txt"; 
                String args[] = new String[] { filterText, filterExpressionText, offendingFoTText };
                reason = new Reason(filter, 4, 112, msgKey, args);
                reasons.add(reason); 
            }
        }


        // for OLAP we can only filter based on result items
        if (inputStructure.isOLAP()) {

            iterator = filters.iterator();
            boolean foundMatchingResult;
            IdentityList filterBySelectedItem = new IdentityList();
            
            filter = null;
            while (iterator.hasNext()) {
                foundMatchingResult = false;
                filter = (FilterItem) iterator.next();
                
                List filterDataItems = filter.getDataItems(0);
                
                Iterator fdiIterator = filterDataItems.iterator();
                
                while (fdiIterator.hasNext()) {
                    DataItem filterDataItem = (DataItem)fdiIterator.next();
                    
                    //Check to make sure that this data item is valid
                    List reasonsForDataItem = filterDataItem.getReasonsUnusable();
                    if (reasonsForDataItem.size() == 0) {
                          // Aliases are unwound to their base item so that a filter on a reference
                          // and a result item on the same base compare as the same item; the
                          // comparison below is by identity, not equals.
                          while (filterDataItem instanceof DataItemReference)
                            filterDataItem = ((DataItemReference) filterDataItem).getBaseDataItem();
                        
                        // Only filters whose base item matches some item in the
                        // result are checked further
                        List sItems = getSelectedItems();
                        Iterator resultIterator = sItems.iterator();
                        DataItem resultDataItem;
                        
                        // The scan stops at the first match, but foundMatchingResult is set once
                        // per filter and is not reset per filter data item, so after one match
                        // every later data item of the same filter is also treated as matched.
                        while (resultIterator.hasNext() && !foundMatchingResult) {
                            SelectedItem resultItem = (SelectedItem)resultIterator.next();
                            resultDataItem = resultItem.getItem();
                            
                            // Search aliases looking for matches
                            while (resultDataItem instanceof DataItemReference)
                                resultDataItem = ((DataItemReference) resultDataItem).getBaseDataItem();
                            
                            if (resultDataItem == filterDataItem)
                                foundMatchingResult = true;
                        }
                        if (! foundMatchingResult)
                            continue;
                        
                        // check to make sure that the filter is not using more than one filtering
                        // on the same item
                        ExpressionInterface filterExpression = filter.getExpression();
                        if (filterExpression instanceof MemberFilterExpression ||
                            filterExpression instanceof TimeFilterFirstLastPeriodsExpression ||
                            filterExpression instanceof TimeFilterNParallelPeriodsExpression ||
                            filterExpression instanceof TimeFilterNPeriodsExpression ||
                            filterExpression instanceof TimeRangeFilterExpression) {
                            // Only one member or time filter may target a given base item; the
                            // second and any later one each add a reason, while other filter
                            // expression types are never counted here.
                            if (!filterBySelectedItem.contains( filterDataItem ))
                                filterBySelectedItem.add( filterDataItem );
                            else {
                                String msgKey = "DataSelectionImplOneFilterPerDataItem.fmt.txt"; 
                                String args[] = new String[] { filterDataItem.getLabel() };
                                reason = new Reason(filterDataItem, 4, 232, msgKey, args);
                                reasons.add(reason); 
                            }
                        }
                    } else {
                        // An unusable filter data item contributes its own reasons and skips the
                        // result-item and duplicate checks entirely.
                        reasons.addAll( reasonsForDataItem );
                    }
                }
            }
        }
    }

    private void getReasonsRoleAssignmentsNotValid(List reasons,
            StructureOfData inputStructure) {
        List list = this.getSelectedItems();
        Iterator iterator = list.iterator();

        if (inputStructure.isRelational()) {

            Role role;
            boolean isMeasure;
            SelectedItem selectedItem;
            Reason reason;
            Role measureRole = null;
            DataItem dataItem;
            int rowCount = 0;
            int columnCount = 0;
            boolean testForMeasureRoleDiff;

            while (iterator.hasNext()) {
                selectedItem = (SelectedItem)iterator.next();
                role = selectedItem.getRole();
                dataItem = selectedItem.getItem();

                // Only aggregate-usage items are treated as measures; hidden-or-inactive roles are
                // excluded from the measure consistency check.
                isMeasure = (dataItem.getUsage() == DataItemActionType.USAGE_AGGREGATE);

                // Only care about this if they are an agregatable DI and if there
                // is a role.
                testForMeasureRoleDiff = (isMeasure && role != null &&
                    ! Role.isInactiveRole(this, role));

                if (role == null || role == Role.COLUMN ||
                    role == Role.ROW || role == Role.BACKGROUND ||
                    role == Role.HIDDEN) {

                    if (testForMeasureRoleDiff && role != null) {
                        // this is a measure so make sure their role matches any other measures
                        if (measureRole == Role.HIDDEN ||
                            measureRole == null) {
                            // no visible measure role yet, so remember this one
                            measureRole = role;
                        }
                        else {
                            // if the role is not hidden and we have a role for the measures
                            // make sure they are the same
                            if (role != Role.HIDDEN &&
                                role != measureRole) {
                                reason = new Reason(dataItem, 3, 11,
                                        "BusinessQueryImplRoleToRoleError.txt", null);
                                reasons.add(reason);
                            }
                        }
                    }
                }
                else {
                    // Relational queries accept only null, COLUMN, ROW, BACKGROUND and HIDDEN; any
                    // other role, for example PAGE, is reported here.
                    reason = new Reason(selectedItem.getItem(), 3, 10,
                            "BusinessQueryImplRoleError.txt", null);
                    reasons.add(reason);
                }
                if (role == Role.COLUMN)
                    columnCount++;
                else if (role == Role.ROW)
                    rowCount++;
            }

            // Rows need at least one column, and a relational row layout needs the measures in an
            // output result role; with no visible measure, measureRole stays null and the second
            // reason is added.
            if (rowCount > 0) {
                if (columnCount == 0) {
                    reason = new Reason(null, 3, 17,
                            "BusinessQueryImplRoleOrderError.txt", null);
                    reasons.add(reason);
                }

                // Make sure the role is OK with measures
                if (measureRole == null ||
                    ! Role.isOutputResultRole(this, measureRole)) {
                    reason = new Reason(null, 3, 204,
                            "DataSelectionImpl.NoROLAPMeasure.txt", null);
                    reasons.add(reason);
                }
            }
        }
        else if (inputStructure.isOLAP()) {

            DataItem dataItem = null;
            Role role = null;
            
            String dimensionName = null;
            boolean inMeasureDimension = false;
            // Keeps track of the role that each dimension is going to be used for
            Map dimensionMap = new HashMap();
            Map dataItemDimMap = new HashMap();
            try {
            	// If dimension lookup fails the map stays empty, and the later label and
            	// reason-tracking helpers would then find no holder for a dimension.
            	dataItemDimMap = getDataItemDimMap(list);
            } catch (MetadataException e1) {
            	e1.printStackTrace();
            }
            
            Reason reason;

            int columnCount = 0;
            int rowCount = 0;
            
            while (iterator.hasNext()) {
                SelectedItem selectedItem = (SelectedItem)iterator.next();
                dataItem = selectedItem.getItem();

                role = selectedItem.getRole();
                // PAGE is rejected for OLAP, but the item still passes through the dimension
                // checks below.
                if (role == Role.COLUMN) columnCount++;
                else if (role == Role.ROW)    rowCount++;
                else if (role == Role.PAGE) {
                    reason = new Reason( dataItem, 3, 97,
                                        "BusinessQueryImplPageRoleError.txt", null );
                    reasons.add( reason );
                }
                
                try {
                    dimensionName = BusinessQueryOLAPUtil.getDimensionName(this, dataItem);
                    inMeasureDimension = BusinessQueryOLAPUtil.isInMeasureDimension(this, dataItem);
                    
                    // Only check items whose dimension has already been seen
                    if (dimensionMap.containsKey(dimensionName)) {
                    	
                        // Only generate a reason if this data item is not included in any other existing reasons
                    	if (inMeasureDimension) {
                    		
                    		Role existingRole = (Role)dimensionMap.get(dimensionName);
                    		
                    		// CASE 1: IF WE HAVE ANY BACKGROUND ROLE DIS THEN THERE MUST BE ONE AND ONLY ONE DI FOR THAT DIMENSION
                    		// OR THAT DIMENSION HAS TO BE HIDDEN
                    		if (existingRole == Role.BACKGROUND || role == Role.BACKGROUND) {
                    			// With a BACKGROUND role involved, any further visible item of the
                    			// measure dimension is an error, for example measures A BACKGROUND
                    			// and B COLUMN.
                    			if (role != Role.HIDDEN &&
                    			    !isReasonCreated(dataItem, dimensionName, 14, dataItemDimMap)) {
                    				String dataItemLabels = getDataItemLabels(dimensionName, dataItemDimMap);
                    				String args[] = new String[] { dataItemLabels };
                    				reason = new Reason(dataItem, 3, 14,"BusinessQueryImplRoleOneMeasureError.fmt.txt", args);
                            		reasons.add(reason);
                            		addReasonToMap(reason, dataItem, dimensionName, dataItemDimMap);
                    			}
                    		} 
                    		
                    		// CASE 2: IF WE HAVE ANY OUTPUT RESULT ROLE DIs THEN THEY HAVE TO BE OF THE SAME ROLE
                    		if ((role != null || existingRole != null) &&
                    			role != Role.HIDDEN && 
                    			role != existingRole) {
                    			if (!isReasonCreated(dataItem, dimensionName, 11, dataItemDimMap)) {
                    				String dataItemLabels = getDataItemLabels(dimensionName, dataItemDimMap);
                    				String args[] = new String[] { dataItemLabels };
                    				// If we do not have the same role then this is an error
                    				reason = new Reason(dataItem, 3, 11,"BusinessQueryImplRoleToRoleError.fmt.txt", args);
                            		reasons.add(reason);
                            		addReasonToMap(reason, dataItem, dimensionName, dataItemDimMap);
                    			}
                    		}

                    		if (role != null && existingRole == null) {
                    			dimensionMap.put(dimensionName, role);
                    		}
                    	} else {
                    		// A non-measure dimension may only be used by one data item
                    		if (!isReasonCreated(dataItem, dimensionName, 12, dataItemDimMap)) {
                    			String dataItemLabels = getDataItemLabels(dimensionName, dataItemDimMap);
                    			String args[] = new String[] { dataItemLabels };
                    			reason = new Reason(dataItem, 3, 12, "BusinessQueryImplRoleMeasureError.fmt.txt", args);
                    			reasons.add(reason);
                    			addReasonToMap(reason, dataItem, dimensionName, dataItemDimMap);
                    		}
                    		continue;
                    	}
                    }
                } catch (MetadataException e) {
                	reason = new Reason(dataItem, 3, 0, e);
                	reasons.add(reason);
                }
                // Hidden items never overwrite the role stored for their dimension, so they cannot
                // mask or cause a role conflict.
                if (role != Role.HIDDEN) {
                    dimensionMap.put(dimensionName, role);
                }
            }
            // As in the relational case, rows without any column are reported once.
            if (rowCount > 0 && columnCount == 0) {
                reason = new Reason(null, 3, 17,
                        "BusinessQueryImplRoleOrderError.txt", null);
                reasons.add(reason);
            }
        }
    }
    // Private Methods
    private String getDataItemLabels(String dimensionName, Map dataItemDimMap) {
    	StringBuffer sb = new StringBuffer();
    	DataItemsReasonsHolder drh = (DataItemsReasonsHolder) dataItemDimMap.get(dimensionName);
    	List dataItems = drh.getDataItems();
    	Iterator iter = dataItems.iterator();
    	while (iter.hasNext()) {
    		DataItem item = (DataItem) iter.next();
    		// Labels are joined with ", " and no trailing separator, e.g. A, B, C; the holder must
    		// exist for the dimension or this throws.
    		sb.append(iter.hasNext() ? item.getLabel() + ", " : item.getLabel());
    	}
    	return sb.toString();
	}
	private void addReasonToMap(Reason reason, DataItem dataItem,
			String dimensionName, Map dataItemDimMap) {
		DataItemsReasonsHolder drh = (DataItemsReasonsHolder) dataItemDimMap.get(dimensionName);
    	List reasonList = drh.getReasons();
    	reasonList.add(reason);
	}
	private boolean isReasonCreated(DataItem dataItem, String dimensionName, int subReason, Map dataItemDimMap) {
		boolean isReasonCreated = false;
		if (dataItemDimMap.containsKey(dimensionName)) {
			DataItemsReasonsHolder drh = (DataItemsReasonsHolder) dataItemDimMap.get(dimensionName);
			List dataItems = drh.getDataItems();
			List reasons = drh.getReasons();
			// A reason counts as created only if the item belongs to that dimension and a reason
			// with the same sub-reason is already stored there, regardless of which item it was
			// raised for.
			if (dataItems.contains(dataItem)) {
				// This data item is in the list
				// Now check to see if we have created this reason yet
				Iterator iter = reasons.iterator();
				while (iter.hasNext()) {
					Reason reason = (Reason) iter.next();
					if (subReason == reason.getSubReason()) {
						isReasonCreated = true;
						break;
					}
				}
				
			}
		}
		return isReasonCreated;
		
	}
	private Map getDataItemDimMap(List selectedItemsList) throws MetadataException {
		Map dataItemDimMap = new HashMap();
		Iterator iter = selectedItemsList.iterator();
		while (iter.hasNext()) {
			SelectedItem selectedItem = (SelectedItem) iter.next();
			DataItem dataItem = selectedItem.getItem();
			// Items are grouped by dimension name in selection order; the name is looked up
			// through the item's own business model, not this query.
			String dimName = BusinessQueryOLAPUtil.getDimensionName(dataItem.getBusinessModel(), dataItem);
			if (dataItemDimMap.containsKey(dimName)) {
				DataItemsReasonsHolder drh = (DataItemsReasonsHolder) dataItemDimMap.get(dimName);
				List dataItems = drh.getDataItems();
				dataItems.add(dataItem);
			} else {
				DataItemsReasonsHolder drh = new DataItemsReasonsHolder();
				List dataItems = drh.getDataItems();
				dataItems.add(dataItem);
				dataItemDimMap.put(dimName, drh);
			}
		}
		return dataItemDimMap;
		
	}
}
