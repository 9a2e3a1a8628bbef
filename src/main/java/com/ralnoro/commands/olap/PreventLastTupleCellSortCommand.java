/*
 * Decides the status code of a cell sort action on an OLAP tuple element, and whether the business
 * query supports that action. getSortableStatus works through its checks in a fixed order. It
 * first rules out models without a business query, then the last element of a tuple whose data
 * item is not a measure, then handles the no-sort direction. When cell sorting has precedence, it
 * finally compares the tuple against the sort criteria of the opposite axis. isIQSupported stores
 * the filter's "dataItem" attribute in _dataItem, and getSortQueryActionType maps the inherited
 * sortType onto a BusinessQueryActionType.
 */
package com.ralnoro.commands.olap;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.util.log.LoggerRepository;

import java.util.ArrayList;
import java.util.List;

public class PreventLastTupleCellSortCommand extends SortCommand {

    /**
     * Both constructors set sortCategory to 100, which is the value that every category-specific
     * branch in getSortableStatus tests for.
     */
    public PreventLastTupleCellSortCommand(String name) {
        super(name);
        sortCategory = 100;
    }

    public PreventLastTupleCellSortCommand(String name, boolean swingCmd) {
        super(name, swingCmd);
        sortCategory = 100;
    }

    /**
     * Accepts every tuple element; the actual filtering is done in getSortableStatus.
     */
    protected boolean isSortable(
        TupleElementInterface memberSel 
    ) {
        return true;
    }


    /**
     * Returns 1 for a model without a business query, 4 for a missing data item or a non-measure
     * last tuple element, 0 or 8 for the no-sort direction and 16 for a null tuple element.
     * Otherwise it returns 8 only when the tuple matches the opposite axis's sort criteria, and 0
     * in every other case.
     */
    protected int getSortableStatus(
        TupleElementInterface tupleElement, 
        Object model
    ) {
        DataItem dataItem = null;
        if(!(model instanceof BusinessQueryProviderInterface)) {
            return 1;
        }

        BusinessQuery bq = 
            ((BusinessQueryProviderInterface) model).
                getBusinessQuery();

        // Example: a tuple of depth 3 whose element index is 2 is at the last position, so a
        // non-measure data item there yields 4; index 0 or 1 falls through to the next checks.
        if(sortCategory == 100 && tupleElement != null) {
            try {
                int index = tupleElement.getTupleElementIndex();
                int depth = tupleElement.getTuple().getTupleDepth();
                dataItem = getDataItem();
                if((dataItem == null) || 
                  ((index == (depth - 1)) && (!isMeasure(dataItem)))) {
                    return 4;
                }
            }

            catch(OLAPException e) {
                // An OLAPException here is only logged, so the later checks still run.
                LoggerRepository.getLogger(getClass().getName(), null).
                    error(e.getMessage(), e); 
            }
        }

        // sortType 10 maps to SORT_NONE; in that case the result is 0 when isSortPresent finds any
        // sort on the query and 8 when it finds none.
        if (sortCategory == 100 && 
               getSortQueryActionType(bq) == BusinessQueryActionType.SORT_NONE) {
            if (isSortPresent(bq)) {
                return 0;
            } else {
                return 8;
            }
        }

        try {
            if (tupleElement != null) {
                // When cell sorting takes precedence, sorting is disabled for a
                // tuple that already matches the sort criteria of the opposite axis.
                boolean isCellSortingPriority = bq.
                    getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);
                if(isCellSortingPriority){
                    dataItem = getDataItem();
                    if (dataItem != null && sortCategory == 100) {
                        Role currentRole = bq.getResultItemRole(dataItem);
                        Role sortRole = null;
                        // The sort role is the axis opposite the data item's own; a data item that
                        // is in neither rows nor columns leaves it null.
                        if(currentRole == Role.ROW) {
                            sortRole = Role.COLUMN;
                        } else if(currentRole == Role.COLUMN) {
                            sortRole = Role.ROW;
                        }
                        BusinessQueryActionType bqActionType 
							= bq.getSortDirection(sortRole);
						BusinessQueryActionType currentType 
							= getSortQueryActionType(bq);
						//	same sort direction: disable the Sort menu if the
						//	tuple is already the sort criteria
						if (bqActionType == currentType) { 
                            TupleInterface tuple = tupleElement.getTuple();
                            TupleElementInterface[] tupleElements = tuple.getElements(0, -1);
                            // Non-measure elements are recorded by name and measure elements by
                            // their DataItem, in tuple order, so each entry lines up positionally
                            // with an entry from getSortCriteria.
                            List itemList = new ArrayList();
                            for (int i = 0; i < tupleElements.length; i++) {
                                if(tupleElements[i].getType() != TupleElementType.MEASURE){
                                    itemList.add(tupleElements[i].getName());
                                }else{
                                    // If the tuple element is the measure, 
                                    // need a dataItem to compare
                                    DataItem di = findDataItem((BusinessQueryProviderInterface)model, tupleElements[i]);
                                    itemList.add(di);
                                }
                            }

                            List list = bq.getSortCriteria(sortRole);

                            // Matching is positional and needs equal sizes. A tuple [A, Revenue]
                            // against criteria [A, Revenue] returns 8, while criteria [A] returns
                            // 0 from the size check. A null entry on either side also ends in 0.
                            if (itemList != null && list != null) {
                                int itemSize = itemList.size();
                                int listSize = list.size();
                                if(itemSize == listSize){
                                    for (int i = 0; i < itemSize; i++) {
                                        Object st1 = itemList.get(i);
                                        Object st2 = list.get(i);
                                        if (st1 == null || st2 == null)
                                            return 0;
                                        // Two array entries count as equal only if each has
                                        // exactly one element and those elements are equal: {X}
                                        // against {X} passes, but {X, Y} against {X, Y} returns 0.
                                        if((st1 instanceof Object[])&&(st2 instanceof Object[])){
                                            if(!(((Object [])st1).length == 1 &&
                                               ((Object [])st2).length == 1 &&
                                               (((Object [])st1)[0].equals(((Object [])st2)[0])))){
                                                    return 0;
                                            }
                                        }else{
                                            if (!st1.equals(st2)) {
                                                return 0;
                                            }
                                        }
                                    }
                                    return 8;
                                } else {
                                    return 0;
                                }
                            }
                        }
                        // Reached when the opposite axis's direction differs from this command's
                        // direction, or when either list is null.
                        return 0;
                    } else {
                        return 0;
                    }
                } else {   
                    return 0;
                }  
            } else {
                return 16;
            }
        }catch(MetadataException e){
            // Metadata and OLAP failures in the precedence check are logged and reported as status
            // 0.
            LoggerRepository.getLogger(getClass().getName(), null).
                error(e.getMessage(), e); 
            return 0;
        }catch(OLAPException e){
            LoggerRepository.getLogger(getClass().getName(), null).
                error(e.getMessage(), e); 
            return 0;
        }
    }

    /**
     * Reports a sort as present if either axis has sort criteria, or if any column or row result
     * item has a direction other than SORT_NONE. A null query, or a MetadataException, gives
     * false.
     */
    private boolean isSortPresent(BusinessQuery businessQuery) {
        if (businessQuery != null) {
            try {
                List list = businessQuery.getSortCriteria(Role.COLUMN);
                if (list != null && list.size() > 0) {
                    return true;
                }
                list = businessQuery.getSortCriteria(Role.ROW);
                if (list != null && list.size() > 0) {
                    return true;
                }

                // Column items are checked before row items, and the loop returns on the first
                // sorted item it finds.
                list = businessQuery.getResultItems(Role.COLUMN);
                list.addAll(businessQuery.getResultItems(Role.ROW));
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    DataItem resultItem = (DataItem)list.get(i);
                    if(resultItem.getSortDirection() != DataItemActionType.SORT_NONE) {
                        return true;
                    }
                }
            } catch(MetadataException e) {
                LoggerRepository.getLogger(getClass().getName(), null).
                    error(e.getMessage(), e);
            }
        }
        return false;
    }

    /**
     * sortType values 0 to 3 and 10 map to the listed types; any other value falls back to
     * SORT_ASCENDING.
     */
    private BusinessQueryActionType getSortQueryActionType(BusinessQuery model){

        switch(sortType){
            case 0:
                return BusinessQueryActionType.SORT_ASCENDING;
            case 1:
                return BusinessQueryActionType.SORT_DESCENDING;
            case 2:
                return BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING;
            case 3:
                return BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING;
            case 10:
                return BusinessQueryActionType.SORT_NONE;
        }

        return BusinessQueryActionType.SORT_ASCENDING;
    }

    /**
     * Returns true only when the filter's "model" attribute provides a business query that
     * supports the given action type.
     */
    @Override
    public boolean isIQSupported(ActionSupportFilter actionFilter, 
            BusinessQueryActionType actionType) {

        // get business query for the underlying model 
        Object o = actionFilter.getAttribute("model");
        if (o instanceof BusinessQueryProviderInterface) {
            BusinessQuery bq = ((BusinessQueryProviderInterface)o).
                getBusinessQuery();
            // This is set before the support check, so _dataItem is updated whenever the model
            // provides a business query, even when the method then returns false.
            _dataItem = (DataItem)actionFilter.getAttribute("dataItem");
            if (bq.isActionSupported(actionType)) {
                return true;
            }
        }
        return false;
    }
}
