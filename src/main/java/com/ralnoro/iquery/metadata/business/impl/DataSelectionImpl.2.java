package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSelectionImpl extends AbstractBusinessModel implements DataSelection, CancelQuerySupport.CancellableQuery, ExplicitJoinPathSupport {
   

	/***************************************************************************
	 * I N S E R T   N E W   C H I L D   S U P P O R T
	 * 
	 **************************************************************************/    
   	/**
	 * Removes the supplied child from the children of this business model, and re-parents the children of the
	 * supplied child to this business model.
	 * @param child the look-through data selection to remove.
	 * @exception MetadataException if this is not done correctly to preserve the metadata relationships of the model and
	 * all of the business model objects.
	 */
	public void removeChildAndCollapse(LookThroughDataSelection child) throws MetadataException {
		// A null child is rejected before anything is logged or changed, so the model is left
		// untouched.
		if (child==null) throw new IllegalArgumentException(getMessage("DataSelectionImplInsertNewChildNotEnabled.txt"));
		/***********************************************************************
		 * The removal fails with a MetadataException when a descendant of the
		 * child still references one of the child's own business model objects
		 * that is not a DataItemReference.
		 */
	
		if (Logger.isDebugEnabled(this)) {
			Logger.debug("DataSelectionImpl.removeChildAndCollapse() entered on " + this.getIdentityString(), this);
			Logger.debug(" ... removing this child: " + child.getIdentityString(), this);
			Logger.debug("State of business model family BEFORE removing child:", this);
			String logthis = getFamilyStateDebugString();
			Logger.debug(logthis, this);
		}		
		/*
		 * 1. Partition the direct TOP-LEVEL business model objects into two partitions:  those that are DataItemReference items, and those that are masters
		 */
		List lookThroughBmos = ListUtils.newList();
		List nonLookThroughBmos = ListUtils.newList();
		List childBmos = child.getObjects(false, BusinessModelObject.class);
		for (Iterator childBmosIterator=childBmos.iterator() ; childBmosIterator.hasNext() ; ) {
			BusinessModelObject bmo = (BusinessModelObject) childBmosIterator.next();
			if (bmo instanceof DataItemReference) {
				lookThroughBmos.add(bmo);
			} else {
				nonLookThroughBmos.add(bmo);
			}		
		}
		/*
		 * 2. compile list of resources used by all of the descendants of the given child organized both by the resource, and by the business model referencing the resource
		 */
		List descendents = child.getDescendents();
		HashMap bmToResourcesReferenced = new HashMap();
		// This maps each resource to the business models that use it. A model is added once per
		// resource it references, so it can appear in several lists. A resource nobody uses has no
		// entry, which is what the null checks below rely on.
		HashMap resourceToBmThatReferencesIt = new HashMap();
		for (Iterator descendentsIterator = descendents.iterator() ; descendentsIterator.hasNext() ; ) {
			BusinessModel descendent = (BusinessModel)descendentsIterator.next();
			List descendentResources = descendent.getResources(BusinessModelObject.class);
			for (Iterator resourcesIterator=descendentResources.iterator() ; resourcesIterator.hasNext() ; ) {
				BusinessModelObject resource = (BusinessModelObject)resourcesIterator.next();
				List bmsThatReferenceResource = (List) resourceToBmThatReferencesIt.get(resource);
				if (bmsThatReferenceResource==null) {
					bmsThatReferenceResource = ListUtils.newList();
					resourceToBmThatReferencesIt.put(resource, bmsThatReferenceResource);
				}
				bmsThatReferenceResource.add(descendent);
			}
			// This keeps the full resource list for each descendant, including resources that were
			// already counted for other descendants.
			bmToResourcesReferenced.put(descendent, descendentResources);
		}
		/*
		 * 3. do referential integrity check, for all the items, if not in the lookthroughbmo list
		 */
		for (Iterator nonLookThroughIterator=nonLookThroughBmos.iterator(); nonLookThroughIterator.hasNext() ; ) {
			AbstractBusinessModelObject nonLookThroughBmo = (AbstractBusinessModelObject)nonLookThroughIterator.next();
			List bmsThatReferenceIt = (List) resourceToBmThatReferencesIt.get(nonLookThroughBmo);
			// Any descendant still using a non-reference object blocks the whole removal. Only the
			// first such model is named in the message.
			if (bmsThatReferenceIt!=null) {
				//uh-oh... someone is still referencing this thing
				String[] msgArgs = new String[] {nonLookThroughBmo.getIdentityString(),((AbstractBusinessModel)bmsThatReferenceIt.get(0)).getIdentityString()};
				MessageFormatter msg = getMessageFormatter("DataSelectionImplNoRemoveOfChild.fmt.txt",msgArgs);
				Logger.error(msg.toString(),this);
				throw new MetadataException(msg);
			}
		}
		/*
		 * 4. Referential integrity is OK.. the first partition has data item references; every business model that
		 * references such a look-through item is re-pointed to the item's base data item.
		 */
		for (Iterator lookThroughIterator = lookThroughBmos.iterator() ; lookThroughIterator.hasNext() ; ) {
			DataItemReference lookThroughDIR = (DataItemReference)lookThroughIterator.next();
			List bmsThatReferenceIt = (List) resourceToBmThatReferencesIt.get(lookThroughDIR);
			// A reference that no descendant uses needs no replacement, and it disappears along
			// with the child.
			if (bmsThatReferenceIt!=null) {
				//some business models still reference this look-through data item reference
				for (Iterator referencingIterator=bmsThatReferenceIt.iterator() ; referencingIterator.hasNext() ; ) {
					AbstractBusinessModel bmThatReferencesIt = (AbstractBusinessModel) referencingIterator.next();
					//use the replaceResource() call to change all references
					bmThatReferencesIt.replaceResource(lookThroughDIR, lookThroughDIR.getBaseDataItem());
				}
			}
		}
		/*
		 * 5. re-parent all the children under this BusinessModel.  We do this by using the reParentLinkage() method of the AbstractBusinessModel class
		 */
		for (Iterator grandChildIterator = child.getChildren().iterator(); grandChildIterator.hasNext() ; ) {
			AbstractBusinessModel grandChild = (AbstractBusinessModel)grandChildIterator.next();
			grandChild.reParentLinkage(this);
		}
		/*
		 * 6. remove the look-through child from this.children
		 */
		removeChild(child);
		if (Logger.isDebugEnabled(this)) {
			Logger.debug("State of business model family AFTER removing child:", this);
			String logthis = getFamilyStateDebugString();
			Logger.debug(logthis, this);
		}		
		// A single change event is fired, and only after the family is consistent again. The
		// exception paths above fire no event.
		fireChangeEvent("child business model removed");
	}    

    
    /***************************************************************************
	 * F I L T E R   S U P P O R T
	 **************************************************************************/

   

    /**
     * Return the filter on this query.  This is a newly made copy.  Callers may modify the list without
     * changing this business query.
     * @return the filter on this query, as a newly made copy.
     */
    public List getFilters() { return ListUtils.newList(filters); } private List filters = ListUtils.newList();

    /** This returns the set of filter items in effect in this business model, but in the base order of this business model.
     * For a select statement, for instance, this should return the items in the WHERE clause. The list
     * returned is newly made. */
	public List getEffectiveFilters() {
		// Filters are copied into a new list with duplicates dropped, in their stored order.
		List out = ListUtils.newList();
		addButNoDuplicates(out, this.getFilters());
		return out;
	}

     /**
     * Sets the filter items for this business model.  This will replace all of the filter items that are currently in
     * this business query.
     * @param inputFilters the new list of filters.
     * @exception IllegalArgumentException if the filters are not all filter objects.
     * @exception MetadataException if adding a filter is not supported.
     */
    public void setFilters(List inputFilters) throws MetadataException {
        //COPY: Work on a defensive copy of the input.
        inputFilters = getDefensiveCopy(inputFilters);

        //VALIDATION 1: Check type.
        boolean OK = objectsAreOfTypes(inputFilters, VALID_TYPES_FILTER_IMPLS);
        // Type validation comes before the support check, so a wrong-typed list fails with
        // IllegalArgumentException even when filtering is not enabled.
        if (!OK) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplAllObjectsNotFilterObjects.txt"));
        }

        //VALIDATION 2: Support check.
        if (!isActionSupported(BusinessQueryActionType.FILTER_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplFilterNotEnabled.txt"));
        }

        //DELEGATION: Perform the setting.
        //Stop listening to the old filters.
        Iterator iterator = null;
        
        // The query stops listening to the old filters before replacing them, so their later
        // changes no longer reach this query.
        if (!filters.isEmpty()) {
            iterator=filters.iterator();
            
            while (iterator.hasNext()) {
                ((FilterItem) iterator.next()).removeListener(this);
            }            
        }
        
        // The stored list is the defensive copy, and getFilters hands out a copy of it. The list
        // is therefore only changed through this method.
        filters = inputFilters;
        
        // This query listens to every new filter, so a change to any filter can be reflected in
        // this query's change events.
        if (!filters.isEmpty()) {
            iterator=filters.iterator();
            
            while (iterator.hasNext()) {
            	((FilterItem) iterator.next()).addListener(this);
            }
        }        

        fireChangeEvent("The list of filters has changed");
    }


    /***************************************************************************
	 * S O R T   S U P P O R T
	 **************************************************************************/
        /**
     * Returns the data source order precedence in which sorting is to occur.  This point is not physically correct
     * taking into account rotations, nesting, etc.  However the user desires sorting to occur, and thus this must be
     * represented.  The list is newly created because modification to the list will not
     * affect this business query.
     * @return the data source order precedence in which sorting is to occur.
     */
    public List getSortOrderPrecedence() { return ListUtils.newList(sortOrderPrecedence); } private List sortOrderPrecedence = ListUtils.newList();

    /**
     * Sets the precedence of sorting of the data source.  This indicates the order in which, logically, sorts are
     * ranked according to the query.
     */
    public void setSortOrderPrecedence(List inputPrecedence) throws MetadataException {
        //COPY: Work on a defensive copy of the input.
        inputPrecedence = getDefensiveCopy(inputPrecedence);

        //VALIDATION 1: Check type.
        boolean OK = objectsAreOfTypes(inputPrecedence, VALID_TYPES_DATA_ITEM_IMPLS);
        // As with filters, the type check runs before the support check.
        if (!OK) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplAllObjectsNotDataItem.txt"));
        }

        //VALIDATION 2: Check for support.
        if (!isActionSupported(BusinessQueryActionType.SORT_ORDER_PRECEDENCE)) {
            throw new MetadataException(getMessageFormatter("BusinessQueryImplSortOrderPrecedenceNotSupported.txt"));
        }

        //DELEGATION: Do the setting.
        sortOrderPrecedence = inputPrecedence;
        fireChangeEvent("The sort order list has changed");
    }

    /**
     * Returns the data items in the order in which sorting will occur. Each object in the list implements DataItem.
     * The list is newly made.
     */
	public List getSortItems() {
		// The sort items are computed from the effective precedence each time, so the list is
		// newly built on every call.
		return getEffectiveSortOrderPrecedence();
	}

    /***************************************************************************
     * E F F E C T I V E   S O R T   O R D E R   P R E C E D E N C E
     **************************************************************************/
    /**
     * Should return a list in the order in which sorting will occur, but this will return the actual Data Items, as
     * they are mapped from the virtual sort order, but they may be the result item inside the result set. The
     * list is newly made.
     * @return the data items to sort on, in sort order.
     */
	public List getEffectiveSortOrderPrecedence() {
		return getEffectiveSortOrderPrecedence(this.getSortOrderPrecedence());
	}
    
    /** Maps the given virtual sort order to the sorted selected items, followed by any other sorted selected items. */
    protected List getEffectiveSortOrderPrecedence(List virtualSortOrder) {
		if (Logger.isDebugEnabled(this)) {
			Logger.debug("<< DataSelectionImpl.getEffectiveSortOrderPrecedence()", this);
			Logger.debug("Virtual sort order found: " + Utils.toString(virtualSortOrder), this);
		}
		    	
        //Iterate over all the items in the select, and if they're sorted, map the equivalent item found in the
		//virtual sort order to the selected item.
		Map virtualDataItemToSelectedItemMap = new HashMap();
		List selectedItemsList = this.getSelectedItems();

		// The first pass maps each sorted selected item to the entry in the virtual sort order
		// that it stands for.
		for (Iterator selectedItemsIterator=selectedItemsList.iterator() ; selectedItemsIterator.hasNext() ; ) {
			SelectedItem selectedItem = (SelectedItem)selectedItemsIterator.next();
			DataItem resultItem = selectedItem.getItem();
            DataItemActionType sortDirection = null;
			// An unresolved item is treated as unsorted instead of failing the whole sort
			// calculation.
			try {
				sortDirection = resultItem.getSortDirection();
			} catch (MetadataUnresolvedException ure) {
				//Let's not fret.. if something happens, then we treat this as not sorting
			}
			if (sortDirection!=null && !sortDirection.equals(DataItemActionType.SORT_NONE)) {
				DataItem di = resultItem;
				boolean done = false;
				// The loop follows base data items only through references that are equivalent to
				// their parent, and stops at the first match. For example, if a selected reference
				// R2 is based on R1, which is based on D, and only D is in the sort order, then R2
				// is mapped under D. The loop also stops on a reference that is not equivalent to
				// its parent, on a null base, or on a plain data item.
				while (!virtualSortOrder.contains(di) && !done) {
					if (di instanceof DataItemReferenceImpl) {
						DataItemReferenceImpl diri = (DataItemReferenceImpl)di;
						if (diri.isEquivalentToParent()) {
							di = diri.getBaseDataItem();
							if (di==null) done = true;
						} else {
							done = true;
						}
					} else {
						done = true;
					}
				}
				// If two selected items resolve to the same virtual item, the later one replaces
				// the earlier one in the map.
				if (virtualSortOrder.contains(di)) virtualDataItemToSelectedItemMap.put(di, selectedItem);
			}
		}
		/*
		 * Now, ok, we've got a map of those sortable items that are actually in the select whose equivalent is also found
		 * in the sort order.  What we want is to iterate over the virtual sort order items, and find the mapped actual
		 * selected sort item, if the mapping exists. If it doesn't exist, just ignore the item.
		 */
		List sortOnTheseItems = ListUtils.newList();
		// The output follows the virtual order. Virtual items with no selected equivalent are
		// skipped, and the result holds the selected item's own data item, not the virtual one.
		for (Iterator virtualSortIterator = virtualSortOrder.iterator() ; virtualSortIterator.hasNext() ; ) {
			DataItem vdi = (DataItem)virtualSortIterator.next();
			SelectedItem mappedItem = (SelectedItem)virtualDataItemToSelectedItemMap.get(vdi);
			if (mappedItem!=null) {
				sortOnTheseItems.add(mappedItem.getItem());
			} else {
				if (Logger.isDebugEnabled(this)) Logger.debug("Did not find an equivalent result item for : " + vdi.getIdentityString(), this);
			}
		}
		/*
		 * Now, what we have left is the rest of the sort domain for this select.  These items may not have been
		 * part of the virtual sort order, but they still need to be sorted.  At this point they get added to the list.
		 */
        for (Iterator selectedIterator = selectedItemsList.iterator() ; selectedIterator.hasNext() ; ) {
			SelectedItem si = (SelectedItem)selectedIterator.next();
			DataItem di = si.getItem();
			
			DataItemActionType sortDirection = null;
			try {
				sortDirection = di.getSortDirection();
			} catch (MetadataUnresolvedException ure) {
				//Let's not fret.. if something happens, then we treat this as not sorting
			}
			// The contains check keeps an item that was already placed by the first pass from
			// being added twice.
			if (sortDirection!=null && !sortDirection.equals(DataItemActionType.SORT_NONE) &&
				!sortOnTheseItems.contains(di)) sortOnTheseItems.add(di);
        }
		if (Logger.isDebugEnabled(this)) Logger.debug("Actual sort order: " + Utils.toString(sortOnTheseItems),this);
		return sortOnTheseItems;
    }

    
    /***************************************************************************
	 * O L A P   S O R T   S U P P O R T
	 **************************************************************************/

    /**
     * Should set the sort-criteria to be used on the Olap cube for a row or column role.
     * @param criteria the sort-criteria; null is treated as an empty list.
     * @exception IllegalArgumentException if the role is not one of COLUMN, ROW, or null.
     * @exception MetadataException if SORT CRITERIA is not supported.
     */
    public void setSortCriteria(List criteria, Role businessSortRole) throws MetadataException {
        //CHECKING
        if (!isActionSupported(BusinessQueryActionType.SORT_CRITERIA)) {
            throw new MetadataException(getMessageFormatter("BusinessQueryImplSortCriteriaNotSupported.txt"));
        }

        //DELEGATION
        if (criteria==null) criteria = ListUtils.newList();
        // A null role is treated as the column role. Only a non-null role other than ROW or COLUMN
        // is rejected.
        if (businessSortRole==Role.COLUMN) sortColumnCriteria = ListUtils.newList(criteria);
        else if (businessSortRole==Role.ROW) sortRowCriteria = ListUtils.newList(criteria);
        else if (businessSortRole!=null) {
            String msg = getMessage("BusinessQueryImplSortCriteriaRoleError.txt");
            Logger.error(msg, this);
            throw new IllegalArgumentException(msg);
        } else {
            sortColumnCriteria = ListUtils.newList(criteria);
        }
        fireChangeEvent("Olap sort criteria has changed");
    }
    private List sortRowCriteria = ListUtils.newList();
    private List sortColumnCriteria = ListUtils.newList();

    /**
     * Should return the sort-criteria (lists of data items) to be used in the resulting query.
     * @return the sort-criteria (lists of data items) to be used in the resulting query.
     */
    public List getSortCriteria(Role businessSortRole) {
        // The criteria are returned as copies, so callers cannot change the stored criteria.
        if (businessSortRole==Role.COLUMN) return ListUtils.newList(sortColumnCriteria);
        if (businessSortRole==Role.ROW) return ListUtils.newList(sortRowCriteria);
        if (businessSortRole==null) return ListUtils.newList(sortColumnCriteria);
        // Unlike the setter, an invalid role here is only logged and yields an empty list.
        Logger.error(getMessage("BusinessQueryImplSortCriteriaRoleError.txt"), this);
        return ListUtils.newList();
    }

    /**
	 * Returns the direction to be used on the sorting.
	 * @return the direction to be used on the sorting.
	 */
	public BusinessQueryActionType getSortDirection(Role businessSortRole) {
        if (businessSortRole==Role.COLUMN) return sortColumnDirection;
        if (businessSortRole==Role.ROW) return sortRowDirection;
        if (businessSortRole==null) return sortColumnDirection;
        // An invalid role is logged and reported as SORT_NONE instead of throwing.
        Logger.error(getMessage("BusinessQueryImplSortCriteriaRoleError.txt"),this);
        return BusinessQueryActionType.SORT_NONE;
	}
    /**
     * Should set the sort-direction to be used on the Olap cube.
     * @param sortDirection the sort direction, for instance SORT_NONE.
     * @exception IllegalArgumentException if the role is not one of COLUMN, ROW, or null.
     * @exception MetadataException if the sort direction is not supported.
     */
	public void setSortDirection(BusinessQueryActionType sortDirection, Role businessSortRole) throws MetadataException {
        // The direction itself is checked as an action type, so each direction, including
        // SORT_NONE, must be supported.
        if (!isActionSupported(sortDirection)) {
            throw new MetadataException(getMessageFormatter("BusinessQueryImplSortDirectionNotSupported.txt"));
        } else {
            // As with the criteria, a null role means COLUMN.
            if (businessSortRole==Role.COLUMN) sortColumnDirection = sortDirection;
            else if (businessSortRole==Role.ROW) sortRowDirection = sortDirection;
            else if (businessSortRole!=null) {
                String msg = getMessage("BusinessQueryImplSortCriteriaRoleError.txt");
                Logger.error(msg,this);
                throw new IllegalArgumentException(msg);
            } else {
                sortColumnDirection = sortDirection;
            }
            fireChangeEvent("Olap sort direction has changed");
        }

	}
    private BusinessQueryActionType sortRowDirection = BusinessQueryActionType.SORT_NONE;
    private BusinessQueryActionType sortColumnDirection = BusinessQueryActionType.SORT_NONE;

    /***************************************************************************
	 * T O T A L   S U P P O R T 
	 **************************************************************************/

    /**
     * Should set the total-type to be used on the Olap cube for a row or column role.
     * @param totalingType one of the Data Selection totaling types.
     * @exception MetadataException if TOTAL is not supported.
     * @throws an IllegalArgumentException if the role is not one of COLUMN, ROW, or NULL.
     */
    public void setTotalType(String totalingType, Role businessTotalRole) throws MetadataException {
        //CHECKING
        if (!isActionSupported(BusinessQueryActionType.TOTAL)) {
            // The totaling type string is stored without any check of its value.
            throw new MetadataException(getMessageFormatter("BusinessQueryImplTotalingNotSupported.txt"));
        }

        //DELEGATION
        if (businessTotalRole==Role.COLUMN) totalColumnType = totalingType; else
        if (businessTotalRole==Role.ROW) totalRowType = totalingType; else
        if (businessTotalRole!=null) {
            String msg = getMessage("BusinessQueryImplTotalingRoleError.txt");
            Logger.error(msg, this);
            throw new IllegalArgumentException(msg);   
        } else {
            totalColumnType = totalingType;
        }
        fireChangeEvent("The totaling of result items has changed");
    }
    private String totalRowType = "TOTAL_NONE";
    private String totalColumnType = "TOTAL_NONE";

    /**
     * Should return the total-type to be used on the Olap-cube, given a row or column role.
     * @return the total-type to be used on the Olap-cube.
     */
    public String getTotalType(Role businessTotalRole) {
        // If the role is neither ROW, COLUMN nor null, the method falls back to "TOTAL_NONE"
        // without logging.
        if (businessTotalRole==Role.COLUMN) return totalColumnType;
        if (businessTotalRole==Role.ROW) return totalRowType;
        if (businessTotalRole==null) return totalColumnType;
        return "TOTAL_NONE";
    }

    /**
     * Should set the total-label to be used for the total-item in a row or column-direction.
     * @param totalLabel the total-label for this query, on a row or column-direction.
     * @throws an IllegalArgumentException if the role is not one of COLUMN, ROW, or NULL.
     * @throws an IllegalArgumentException if one of the total types is not a valid value.
     */
	public void setTotalLabel(String totalLabel, Role businessTotalRole, String typeOfTotal) throws IllegalArgumentException {
        // The value of typeOfTotal is compared by calling equals on it, so a null typeOfTotal
        // throws NullPointerException for every role except an invalid non-null one.
        if (businessTotalRole==Role.COLUMN) {
            // "ALLTOTAL" sets both the grand total and subtotal labels. "GRANDTOTAL" and
            // "AXISTOTAL" share the grand total label.
            if (typeOfTotal.equals("ALLTOTAL")) {
                grandTotalColumnLabel = totalLabel;
                subTotalColumnLabel = totalLabel;              
            } else if (typeOfTotal.equals("GRANDTOTAL") || 
                typeOfTotal.equals("AXISTOTAL")) {
                grandTotalColumnLabel = totalLabel;
            } else if (typeOfTotal.equals("SUBTOTAL")) {
                    subTotalColumnLabel = totalLabel;
            } else { 
                String msg = getMessage("BusinessQueryImplInvalidTotalLabel.txt");
                Logger.error(msg, this);
                throw new IllegalArgumentException(msg); 
            }     
        }
        else if (businessTotalRole==Role.ROW) {
            if (typeOfTotal.equals("ALLTOTAL")) {
                grandTotalRowLabel = totalLabel;
                subTotalRowLabel = totalLabel;              
            } else if (typeOfTotal.equals("GRANDTOTAL") || 
                typeOfTotal.equals("AXISTOTAL")) {
                grandTotalRowLabel = totalLabel;
            } else if (typeOfTotal.equals("SUBTOTAL")) {
                    subTotalRowLabel = totalLabel;
            } else { 
                String msg = getMessage("BusinessQueryImplInvalidTotalLabel.txt");
                Logger.error(msg, this);
                throw new IllegalArgumentException(msg); 
            }
        }
        else if (businessTotalRole!=null) {
            String msg = getMessage("BusinessQueryImplTotalingRoleError.txt");
            Logger.error(msg, this);
            throw new IllegalArgumentException(msg);   
        }
        else {
            // A null role writes the column labels.
            if (typeOfTotal.equals("ALLTOTAL")) {
                grandTotalColumnLabel = totalLabel;
                subTotalColumnLabel = totalLabel;              
            } else if (typeOfTotal.equals("GRANDTOTAL") || 
                typeOfTotal.equals("AXISTOTAL")) {
                grandTotalColumnLabel = totalLabel;
            } else if (typeOfTotal.equals("SUBTOTAL")) {
                    subTotalColumnLabel = totalLabel;
            } else { 
                String msg = getMessage("BusinessQueryImplInvalidTotalLabel.txt");
                Logger.error(msg, this);
                throw new IllegalArgumentException(msg); 
            }   
        }
        // The event fires only after a label was stored, because every invalid input throws first.
        fireChangeEvent("The total label of result items has changed");
	}
    
    
    /**
     * Should set the location where the total should be placed.
     * @param totalLocation one of BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT,
     * BusinessQueryTotalLocationType.TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT or BusinessQueryTotalLocationType.TOTAL_PARENT_PLACEHOLDER;
     * null is treated as TOTAL_ROW_BOTTOM_COLUMN_RIGHT.
     * @throws an IllegalArgumentException if the location is not one of the above.
     */    
    public void setTotalLocation(BusinessQueryTotalLocationType totalLocation) throws IllegalArgumentException {
        // A null location is normalized to the default placement, so a location of null can never
        // be stored.
        if (totalLocation==null) {
            totalLocation = BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT;
        }
        if (!totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT) && 
            !totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT) && 
            !totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_PARENT_PLACEHOLDER))
        {
            String msg = getMessage("BusinessQueryImplTotalingLocationError.txt");
            Logger.error(msg, this);
            throw new IllegalArgumentException(msg);
        } else if (this.totalLocation!=totalLocation) {
            this.totalLocation = totalLocation;
            fireChangeEvent("Placement of totals have changed.");    
        }    
    }
    
    /**
     * Should set the total mode to be used.
     * @param totalMode the total mode, for instance BusinessQueryTotalModeType.VISUAL_VALUES.
     */     
    public void setTotalMode(BusinessQueryTotalModeType totalMode) throws IllegalArgumentException {
        // The mode is stored without validation, and an event fires even if the mode has not
        // changed.
        this.totalMode = totalMode;
        fireChangeEvent("The totaling mode for query has changed");
    }
    
    public void setAxisValuesCoalesced(boolean coalescedIndicator) {
        this.coalescedIndicator = coalescedIndicator;
    }
    private boolean coalescedIndicator = true;

    /**
     * Should get the total location used.
     * @return the total location (one of BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT,
     * BusinessQueryTotalLocationType.TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT or BusinessQueryTotalLocationType.TOTAL_PARENT_PLACEHOLDER)
     */ 
    public BusinessQueryTotalLocationType getTotalLocation() {
        return totalLocation;
    }
    /**
     * The default placement matches what a null argument to setTotalLocation resolves to.
     */
    private BusinessQueryTotalLocationType totalLocation = BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT;
    
    /**
     * Should get the total mode used.
     * @return the total mode, for instance BusinessQueryTotalModeType.VISUAL_VALUES.
     */ 
    public BusinessQueryTotalModeType getTotalMode() {
        return totalMode;
    }
    private BusinessQueryTotalModeType totalMode = BusinessQueryTotalModeType.VISUAL_VALUES;
    
    /**
     * Should return the total-label to be used for the total-item, given a row or column role.
     * @return the total-label for the total-item for the row or column role.
     */
	public String getTotalLabel(Role businessTotalRole, String typeOfTotal) {
        if (businessTotalRole==Role.COLUMN) {
            // For "ALLTOTAL" the getter returns only the grand total label, even though the setter
            // writes both labels.
            if (typeOfTotal.equals("ALLTOTAL"))
                return getGrandTotalColumnLabel();
            else if (typeOfTotal.equals("GRANDTOTAL") || 
                typeOfTotal.equals("AXISTOTAL")) 
                return getGrandTotalColumnLabel();
            else if (typeOfTotal.equals("SUBTOTAL")) 
                    return getSubTotalColumnLabel();
            else {
                // An unknown total type yields a single space, while an unknown role yields an
                // empty string.
                Logger.error(getMessage("BusinessQueryImplInvalidTotalLabel.txt"),this);
                return " ";
            }     
        }    	
        else if (businessTotalRole==Role.ROW) {
            if (typeOfTotal.equals("ALLTOTAL"))
                return getGrandTotalRowLabel();
            else if (typeOfTotal.equals("GRANDTOTAL") || 
                typeOfTotal.equals("AXISTOTAL")) 
                return getGrandTotalRowLabel();
            else if (typeOfTotal.equals("SUBTOTAL")) 
                    return getSubTotalRowLabel();
            else {
                Logger.error(getMessage("BusinessQueryImplInvalidTotalLabel.txt"),this);
                return " ";
            }
        }
        else if (businessTotalRole==null) {
            if (typeOfTotal.equals("ALLTOTAL"))
                return getGrandTotalColumnLabel();
            else if (typeOfTotal.equals("GRANDTOTAL") || 
                typeOfTotal.equals("AXISTOTAL")) 
                return getGrandTotalColumnLabel();
            else if (typeOfTotal.equals("SUBTOTAL")) 
                    return getSubTotalColumnLabel();
            else {
                Logger.error(getMessage("BusinessQueryImplInvalidTotalLabel.txt"),this);
                return " ";
            }
        }
        else 
            return "";
	}

    private String getGrandTotalRowLabel() {
        // An unset label falls back to the localized default text, so callers always get a
        // non-null grand total label.
        return (grandTotalRowLabel!=null) ? grandTotalRowLabel :  getMessage("BusinessQueryImplGrandTotalLabel.txt");
    } private String grandTotalRowLabel = null;
    
    private String getGrandTotalColumnLabel() {
        return (grandTotalColumnLabel!=null) ? grandTotalColumnLabel : getMessage("BusinessQueryImplGrandTotalLabel.txt");
    } private String grandTotalColumnLabel = null;
    
    private String getSubTotalRowLabel() {
        return (subTotalRowLabel!=null) ? subTotalRowLabel : getMessage("BusinessQueryImplSubTotalLabel.txt");
    } private String subTotalRowLabel = null;
    
    private String subTotalColumnLabel = null;
    
    
}
