/*
 * Builds a SortSelectorAdapter for a table model and fills in its full column list, hidden
 * columns, sorted items and sort directions. getAdapter first gets a base adapter from
 * SortSelectorModelFactory, so the model must be a TableModel (or null) to pass that cast. When
 * the model gives a business query, the base adapter's sorted items are merged with the query's
 * sort-order precedence, and the columns come from the sortable data items of the business model,
 * which canSort checks. Otherwise, for a SortableInterface model that allows sorting, the columns
 * and sorted items come from the table's column names and the model's sorted columns. The sorted
 * item and direction arrays are kept parallel, index for index.
 */
package com.ralnoro.dataselectors.sort;

import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.swing.visuals.dataselectors.sort.SortedItem;
import com.ralnoro.swing.visuals.tableview.TableViewUtil;
import com.ralnoro.table.SortableInterface;
import com.ralnoro.util.SortDirectionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.TableModel;

/**
 * This class is a factory for <tt>SortSelectorInterface</tt> adapters
 * returned for various class objects - <tt>BusinessQueryProviderInterface</tt>,
 * <tt>TableModel</tt>, and <tt>SortableInterface</tt> - this class
 * determines which type to return.
 *
 */
public class SortSelectorFactory implements SortDirectionInterface{

    /**
     * This method gives a <tt>SortSelectorInterface</tt> for a model.
     * The type of class passed as a model creates the adapter class
     * for the <tt>SortSelectorInterface</tt> representation.
     *
     * @param model A model that may be <tt>BusinessQueryProviderInterface</tt>,
     * <tt>TableModel</tt>, or <tt>SortableInterface</tt> 
     * @return the <tt>SortSelectorInterface</tt> for the model as it can be sorted
     */
    public static SortSelectorInterface getAdapter(Object model) {
        SortSelectorAdapter adapter = null;
        adapter = (SortSelectorAdapter)SortSelectorModelFactory.getAdapter((TableModel)model);
        BusinessQuery dataModel = null;
        if (model instanceof BusinessQueryProviderInterface) {
            dataModel = ((BusinessQueryProviderInterface)model).getBusinessQuery();
        } 
        List columns = new ArrayList();
        List hiddenColumns = new ArrayList();
        List allItems = new ArrayList();
        List sortedItems = new ArrayList();
        List tempSortedItems = new ArrayList();
        List tempSortedDirections = new ArrayList();
        // The base adapter's sorted items and directions are read as parallel arrays; only the
        // business-query branch reuses them.
        Object[] adapterSortedItems = adapter.getSortedItems();
        int[] adapterSortedDirections = adapter.getSortedDirections();
        if (dataModel != null) {
            allItems = Utils.filterObjects(dataModel.getBusinessModel(),
                    true, DataItem.class);
            sortedItems = dataModel.getSortOrderPrecedence();
            // Non-null base items are kept first, each with the direction at the same index, so
            // the merged list starts in the base adapter's order.
            for (int m = 0; m < adapterSortedItems.length; m++) {
                if (adapterSortedItems[m] != null) {
						tempSortedItems.add(adapterSortedItems[m]);
						tempSortedDirections.add(new Integer(adapterSortedDirections[m]));
				}
            }
            // Precedence items are matched to the base items by toString text, and only unmatched
            // ones are appended. For example, with base items A and B and precedence B, C, the
            // result is A, B, C.
            for (int k = 0; k < sortedItems.size(); k++) {
                if (adapterSortedItems.length > 0) {
                    boolean found = false;
                    for (int j = 0; j < adapterSortedItems.length; j++) {
                        if (adapterSortedItems[j] != null &&
                            sortedItems.get(k).toString().equals(adapterSortedItems[j].toString())) {
                            found = true;
                            break;
                        }
                    }
                    // A descending or hierarchical descending sort gives 1, and any other
                    // direction gives 0.
                    if (!found) {
                        // A descending or hierarchical descending sort is encoded as 1 and every
                        // other direction as 0.
                        tempSortedItems.add(new SortedItem(sortedItems.get(k).toString(), (((DataItem)sortedItems.get(k)).getSortDirection() == DataItemActionType.SORT_DESCENDING || ((DataItem)sortedItems.get(k)).getSortDirection() == DataItemActionType.SORT_HIERARCHICAL_DESCENDING?1:0), ((DataItem)sortedItems.get(k)).getResultSetID()));
                        tempSortedDirections.add(new Integer(((DataItem)sortedItems.get(k)).getSortDirection() == DataItemActionType.SORT_DESCENDING || ((DataItem)sortedItems.get(k)).getSortDirection() == DataItemActionType.SORT_HIERARCHICAL_DESCENDING?1:0));
                    }
                }
                else {
                    tempSortedItems.add(new SortedItem(sortedItems.get(k).toString(), (((DataItem)sortedItems.get(k)).getSortDirection() == DataItemActionType.SORT_DESCENDING || ((DataItem)sortedItems.get(k)).getSortDirection() == DataItemActionType.SORT_HIERARCHICAL_DESCENDING?1:0), ((DataItem)sortedItems.get(k)).getResultSetID()));
                    tempSortedDirections.add(new Integer(((DataItem)sortedItems.get(k)).getSortDirection() == DataItemActionType.SORT_DESCENDING || ((DataItem)sortedItems.get(k)).getSortDirection() == DataItemActionType.SORT_HIERARCHICAL_DESCENDING?1:0));
                }
            }
            // Each sortable data item of the business model becomes an available column. Here only
            // SORT_DESCENDING gives direction 1, so a hierarchical descending item gets 0.
            for (int i = 0; i < allItems.size(); i++) {
                if (canSort((DataItem)allItems.get(i))) {
                    columns.add(new SortedItem(allItems.get(i).toString(), (((DataItem)allItems.get(i)).getSortDirection() == DataItemActionType.SORT_DESCENDING?1:0), ((DataItem)allItems.get(i)).getResultSetID()));
                    if (dataModel != null) {
                        try {
                            // Items whose role is HIDDEN also go into the hidden list. A
                            // MetadataException leaves the item out of that list only.
                            if ((dataModel.getResultItemRole((DataItem)allItems.get(i))) == Role.HIDDEN) {
                                hiddenColumns.add(new SortedItem(allItems.get(i).toString(), (((DataItem)allItems.get(i)).getSortDirection() == DataItemActionType.SORT_DESCENDING?1:0), ((DataItem)allItems.get(i)).getResultSetID()));
                            }
                        } catch (MetadataException ie) {
                        }                                                     
                    }
                }
            }
        } else if (model instanceof SortableInterface) {
			// This branch runs only when no business query was found, including a provider whose
			// query is null.
			SortableInterface sortableModel = (SortableInterface)model;
			if (sortableModel.isSortAllowed()) {
				int colCount = ((TableModel)model).getColumnCount();
				List sortedColumns = Arrays.asList(sortableModel.getSortedColumns());
				Object[] sortedArray = new Object[sortedColumns.size()];
				int[] directions = sortableModel.getSortedDirections();
				List displayedNames = new ArrayList();
				for (int i = 0; i < colCount; i++) {
					String displayName = ((TableModel)model).getColumnName(i);
					// make duplicate display names unique by appending a counter
					if (!displayedNames.contains(displayName)) {
						displayedNames.add(displayName);
					} else {
						int count = 2;
						String clone = null;
						do {
							clone = displayName;
							clone = new StringBuffer().append(clone).append(count).toString();
							count++;
						} while (displayedNames.contains(clone));
						displayName = clone;
						displayedNames.add(displayName);
					}
					// The internal column name from TableViewUtil is the key for sortability and
					// sort order, and the display name is only the label.
					String name = TableViewUtil.getColumnName((TableModel)model, i);
					if (sortableModel.isColumnSortable(name)) {
						columns.add(new SortedItem(displayName, 0, name));
						if (sortedColumns.contains(name)) {
							int index = sortedColumns.indexOf(name);
							// Each sorted column is put at its position in the model's
							// sorted-column list, so the sorted items keep the model's sort
							// precedence instead of column order.
							sortedArray[index] = new SortedItem(displayName, directions[index], name);
						}
					}
				}
                // Every slot of sortedArray is read as a SortedItem, so this expects each sorted
                // column to have been matched to a sortable column above.
                for (int k = 0; k < sortedArray.length; k++) {
                    tempSortedItems.add(sortedArray[k]);
                    tempSortedDirections.add(new Integer(((SortedItem)sortedArray[k]).getDirection()));
                }
            }
        }
        // The lists are copied into typed arrays for the adapter; a model matching neither branch
        // ends up with empty arrays.
        SortedItem[] avail = new SortedItem[columns.size()];
        columns.toArray(avail);
		adapter.setAllItems(avail);
        SortedItem[] hidden = new SortedItem[hiddenColumns.size()];
        hiddenColumns.toArray(hidden);
        adapter.setHiddenAvailableItems(hidden);
        SortedItem[] sorted = new SortedItem[tempSortedItems.size()];
        tempSortedItems.toArray(sorted);
        adapter.setSortedItems(sorted);
        // Unboxes the directions so that index t matches sorted item t.
        int[] dirs = new int[tempSortedDirections.size()];
        for (int t = 0; t < tempSortedDirections.size(); t++) {
            dirs[t] = ((Integer)tempSortedDirections.get(t)).intValue();
        }
        adapter.setSortedDirections(dirs);
        return adapter;     
    }
    
    /**
	 * This method determines if a <tt>DataItem</tt> object can be sorted or not.
	 *
	 * @param dataItem The item to check to be sorted or not.
	 * @return true if the <tt>DataItem</tt> is available for sorting.
	 */
	private static boolean canSort(DataItem dataItem) {
        // OLAP items must support no sort and both hierarchical sorts. Other items must support no
        // sort and both plain ascending and descending sorts.
        if (dataItem.getStructure().isOLAP()) {
			return (dataItem.isActionSupported(DataItemActionType.SORT_NONE) &&
                dataItem.isActionSupported(DataItemActionType.SORT_HIERARCHICAL_ASCENDING) &&
                dataItem.isActionSupported(DataItemActionType.SORT_HIERARCHICAL_DESCENDING));
        }
		return (dataItem.isActionSupported(DataItemActionType.SORT_NONE) &&
            dataItem.isActionSupported(DataItemActionType.SORT_ASCENDING) &&
            dataItem.isActionSupported(DataItemActionType.SORT_DESCENDING));
    }
}
