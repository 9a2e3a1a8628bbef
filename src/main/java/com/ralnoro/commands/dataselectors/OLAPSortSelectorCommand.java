package com.ralnoro.commands.dataselectors;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.actionprovider.CommandStatusInterface;
import com.ralnoro.commands.ContentsChangedInterface;
import com.ralnoro.dataselectors.sort.OLAPSortSelectorInterface;
import com.ralnoro.dataselectors.sort.OLAPSortSelectorModelFactory;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.storage.iquery.BusinessQueryToOLAPDataSetAdapter;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.swing.visuals.dataselectors.sort.SortedItem;
import com.ralnoro.util.PreorderTreeModelIterator;
import com.ralnoro.util.SortDirectionInterface;
import com.ralnoro.util.log.LoggerRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

/**
 * 
 * The OLAPSortSelectorCommand is used by the OLAP to invoke the Sort Selector.
 */
public class OLAPSortSelectorCommand extends BaseSelectorCommand implements SortDirectionInterface,
        ContentsChangedInterface, CommandStatusInterface {

    /**
     * This flag is not read anywhere in this class.
     */
    private static boolean debug = true; 

    /**
     * Flag indicating if this command is for the swing or web version
     */
    protected boolean swing;

    /** Constant for Hierarchical Ascending sort. */
    public static final int HIERARCHICAL_ASCENDING = 3;

    /** Constant for Hierarchical Descending sort. */
    public static final int HIERARCHICAL_DESCENDING = 4;

    private OLAPSortSelectorInterface sortAdapter;

    // Input parameters
    private String[] llSortedItems;

    private String[] llSortedDirections;

    private String llSortHierarchy;

    private String[] cvSortedItems;

    private String[] cvSortedDirections;

    private String cvSortHierarchy;

    public OLAPSortSelectorCommand() {
        this("");
    }

    public OLAPSortSelectorCommand(String name) {
        super(name);
        // A capacity of 2 is only an initial size; the map grows if more entries are added.
        eventInfo = new HashMap(2);
    }

    public OLAPSortSelectorCommand(String name, boolean swing) {
        super(name);
        this.setSwing(swing);
        eventInfo = new HashMap(2);
    }

    public OLAPSortSelectorCommand(String name, String actionClass) {
        this(name);
        this.actionClass = actionClass;
        eventInfo = new HashMap(2);
    }

    /**
     * @see com.ralnoro.commands.dataselectors.BaseSelectorCommand#show(java.lang.Object)
     */
    protected void show(Object params) {

        // Create an instance of the adapter and set it on the view
        // such that it can issue event calbacks through the adapter.
        sortAdapter = OLAPSortSelectorModelFactory.getAdapter((OLAPDataSetInterface) getModel());

        // Configure the component
        selector.setSelectorModel(sortAdapter);
        
        // Show the adapter
        super.show(params);

    }

    /**
     * @see com.ralnoro.commands.AbstractCommand#commit(java.lang.Object)
     */
    protected void commit(Object params) throws IOException {
        try {
            // When the model is not a query provider nothing is changed, but the base commit still
            // runs below.
            if (model instanceof BusinessQueryProviderInterface) {
                BusinessQuery businessQuery = ((BusinessQueryProviderInterface) model).getBusinessQuery();
            
                // Update the sort adapter from the values from the request.
                // This is needed for requests coming through JSP only.
                if (!swing) updateSortAdapterWithJSPChanges (sortAdapter);
        	
                // Level Labels/ Synthetic Arrangement Sort
                TreeModel sortedLabels = sortAdapter.getSortedLevelLabelItems();
                int[] sortedLabelDirections = sortAdapter.getSortedLevelLabelDirections();
                boolean levelLabelHier = sortAdapter.isLevelLabelHierarchicalSort();

                // Set sortCriteria on Business Query
                DataItem di;
                List itemList = new ArrayList();
                // The direction index i advances only for SortedItem nodes, so the direction array
                // must hold one entry per sorted item in preorder; a shorter array throws and the
                // whole commit is abandoned to the catch.
                Iterator iterator = new PreorderTreeModelIterator(sortedLabels);
                int i = 0;
                while (iterator.hasNext()) {
                    Object obj = iterator.next();
                    if (obj instanceof DefaultMutableTreeNode) {
                        obj = ((DefaultMutableTreeNode) obj).getUserObject();
                    }
                    if (obj instanceof SortedItem) {
                        String id = (String) ((SortedItem)obj).getID();
                        // send dataItem for appropriate sorting based on direction
                        di = (DataItem) businessQuery.getBusinessModel().getBusinessItemByID(id);
                        // Each item ID must resolve to a DataItem in the business model; a missing
                        // one gives a NullPointerException that is caught and logged below.
                        di.setSortDirection(getCurrentDataItemSortType(sortedLabelDirections[i], levelLabelHier));
                        itemList.add(di);
                        i++;
                    }
                }

                // Clear ascending descending setting for available label items
                TreeModel availableLabels = sortAdapter.getAvailableLevelLabelItems();
                iterator = new PreorderTreeModelIterator(availableLabels);
                while (iterator.hasNext()) {
                    Object obj = iterator.next();
                    if (obj instanceof DefaultMutableTreeNode) {
                        obj = ((DefaultMutableTreeNode) obj).getUserObject();
                    }
                    if (obj instanceof SortedItem) {
                        String id = (String) ((SortedItem)obj).getID();
                        di = (DataItem) businessQuery.getBusinessModel().getBusinessItemByID(id);
                        di.setSortDirection(DataItemActionType.SORT_NONE);
                    }
                }

                // Cell Value Sort
                TreeModel sortedCellValues = sortAdapter.getSortedCellValueItems();                
                iterator = new PreorderTreeModelIterator(sortedCellValues);
                i = 0;
                Object element;
                int size;
                int j;
                Role sortRole = null;
                int[] sortedCellDirections = sortAdapter.getSortedCellValueDirections();
                boolean cellValueHier = sortAdapter.isCellValueHierarchicalSort();
                List rowList = new ArrayList();
                List columnList = new ArrayList();
                while (iterator.hasNext()) {
                    Object obj = iterator.next();
                    if (obj instanceof DefaultMutableTreeNode) {
                        obj = ((DefaultMutableTreeNode) obj).getUserObject();
                    }
                    if (obj instanceof SortedItem) {
                        // A cell value item carries a list of IDs, not a single ID; items whose ID
                        // is not a List are skipped but still use up a direction slot through i.
                        Object id = ((SortedItem)obj).getID();
                        if (id instanceof List) {
                            List idList = (List)id;
                            // Items of any other role keep the previous sort role
                            List list = columnList;
                            if (((SortedItem)obj).getRole() == 2) {
                                sortRole = Role.COLUMN;
                                list = columnList;
                            }
                            else if (((SortedItem)obj).getRole() == 1) {
                                sortRole = Role.ROW;
                                list = rowList;
                            }
                            size = idList.size(); 
                            for (j = 0; j < size; j++) {
                            	element = idList.get(j); 
                                if (element instanceof String && 
                                        model instanceof OLAPDataSetInterface) {
                                    OLAPDataSetInterface olapModel = (OLAPDataSetInterface)model;
                                    // Sort by Name.
                                    // Find the data item of the measure from its name
                                    di = BusinessQueryToOLAPDataSetAdapter.findDataItem(businessQuery, (OLAPDataSetInterface)model, 
                                            element, 2);
                                    
                                    if (di == null) {
                                        di = (DataItem) businessQuery.getBusinessModel().getBusinessItemByID((String)element); 
                                    }
                                    
                                    if (di == null) {
                                        TupleInterface[] tuples = null;
                                        // Axis 0 is searched for row sorts, axis 1 otherwise,
                                        // including when no role has been set yet.
                                        if (sortRole == Role.ROW)
                                            tuples = olapModel.getResultSetMetadata().getTuples(0, -12, -18);
                                        else
                                            tuples = olapModel.getResultSetMetadata().getTuples(1, -12, -18);
                                        
                                        if (tuples != null) {
	                                        for (int k = 0; k < tuples.length && di == null; k++) {
	                                            TupleElementInterface[] elements = tuples[k].getElements(0, -1);
	                                            if (elements != null) {
	                                                for (int l = 0; l < elements.length && di == null; l++) {
	                                                    String name = elements[l].getName();
	                                                    if (element.equals(name))
	                                                        di = BusinessQueryToOLAPDataSetAdapter.findDataItem(businessQuery, (OLAPDataSetInterface)model, 
                                                            elements[l], 1);
	                                                }
	                                            }
	                                        }
                                        }
                                    }
                                    
                                    // Only resolved measures are stored as data items; anything
                                    // else, including unresolved names, is passed on as the raw
                                    // element.
                                    if (di != null && di.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)
                                        list.add(di);
                                    else
                                        list.add(element);
                                }
                                else
                                    list.add(element);
                            }

                            // Every list item overwrites the query sort direction for its role, so
                            // the last item of a role decides the direction for that role.
                            businessQuery.setSortDirection(getCurrentBusinessQuerySortType(sortedCellDirections[i], cellValueHier), sortRole);
                        }
                        i++;
                    }
                }

                //ensure we clear out any previous sort criteria
                businessQuery.setSortCriteria(rowList, Role.ROW);
                businessQuery.setSortCriteria(columnList, Role.COLUMN);
            
                // execute query
                executeQuery(businessQuery);
            }            
        } catch (Exception e) {
            LoggerRepository.getLogger(this.getClass().getName(),null).error(e.getMessage(), e);
        }
 
        // Runs even if building the sort failed, so the selector is always closed once commit is
        // called.
        super.commit(params);
    }

    private void executeQuery(BusinessQuery businessQuery) throws OLAPException {
        // Update the event info map
        try {
            // refreshBusinessQuery must succeed before the changed flag and event source are set,
            // so a failed refresh leaves them untouched.
            if (model instanceof BusinessQueryProviderInterface) {
                ((BusinessQueryProviderInterface)model).refreshBusinessQuery(businessQuery);
            }
            else {
                throw new IllegalStateException();
            }
            // Turn the content changed flag on
            contentsChanged = true;
            eventInfo.clear();
            eventSource = model;
        } catch (Exception e) {
            // Any failure, including a model that is not a query provider, is wrapped as an
            // OLAPException for commit to log.
            throw new OLAPException(e);
        }
    }
 
    /**
     * Directions map as 0 ascending, 1 descending, 2 none, 3 and 4 always hierarchical; the hier
     * flag only turns 0 and 1 into their hierarchical forms, and any other value means no sort.
     */
    private DataItemActionType getCurrentDataItemSortType(int sortType, boolean hier) {
        DataItemActionType currentSortType;
        
        switch (sortType) {
	        case 0:
	                if (hier)
	                    currentSortType = DataItemActionType.SORT_HIERARCHICAL_ASCENDING;
	                else
	                    currentSortType = DataItemActionType.SORT_ASCENDING;
	        break;
        
	        case 1: if (hier)
		                									currentSortType = DataItemActionType.SORT_HIERARCHICAL_DESCENDING;
				        						          else
				        						        	currentSortType = DataItemActionType.SORT_DESCENDING;
        												  break;
        
	        case 2: currentSortType = DataItemActionType.SORT_NONE;
        					      break;
       
	        case HIERARCHICAL_ASCENDING:
			        				currentSortType = DataItemActionType.SORT_HIERARCHICAL_ASCENDING;
					        		break;
			    
	    	    case HIERARCHICAL_DESCENDING:
	    		    				currentSortType = DataItemActionType.SORT_HIERARCHICAL_DESCENDING;
		        			        break;
		        
				default:     currentSortType = DataItemActionType.SORT_NONE;
		        		        break;
        }
        
        return currentSortType;
    }

    /**
     * Same mapping as getCurrentDataItemSortType, but to query level sort types; the two switches
     * must be kept in step.
     */
    private BusinessQueryActionType getCurrentBusinessQuerySortType(int sortType, boolean hier) {
        BusinessQueryActionType currentSortType;
        
        switch (sortType) {
        case 0:
                if (hier)
                    currentSortType = BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING;
                else
                    currentSortType = BusinessQueryActionType.SORT_ASCENDING;
        break;
    
        case 1: if (hier)
                                                            currentSortType = BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING;
                                  else
                                    currentSortType = BusinessQueryActionType.SORT_DESCENDING;
                                      break;
    
        case 2: currentSortType = BusinessQueryActionType.SORT_NONE;
                          break;
   
        case HIERARCHICAL_ASCENDING:
                        currentSortType = BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING;
                        break;
        
            case HIERARCHICAL_DESCENDING:
                        currentSortType = BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING;
                        break;
        
        default:     currentSortType = BusinessQueryActionType.SORT_NONE;
                        break;
        }
        
        return currentSortType;
    }
    
    /**
     * Enabled, 0, when the query supports any sort action or any row or column result item does;
     * otherwise 4, also when the model is not a query provider.
     */
    public int getCommandStatus(ActionSupportFilter filter) {
        Object object = filter.getAttribute("model");

        if (object instanceof BusinessQueryProviderInterface) {
            BusinessQuery businessQuery = ((BusinessQueryProviderInterface)object).getBusinessQuery();
            
            if (businessQuery.isActionSupported(BusinessQueryActionType.SORT_NONE)||
                    businessQuery.isActionSupported(BusinessQueryActionType.SORT_CRITERIA)||
                    businessQuery.isActionSupported(BusinessQueryActionType.SORT_ASCENDING)||
                    businessQuery.isActionSupported(BusinessQueryActionType.SORT_DESCENDING)||
                    businessQuery.isActionSupported(BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING)||
                    businessQuery.isActionSupported(BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING) 
                    )
            {
            return 0;
            }
            else
            {
            	try {
					//scan the columns
					List items=businessQuery.getResultItems(Role.COLUMN);
					//make sure we have rows scanned also
					items.addAll(businessQuery.getResultItems(Role.ROW));
					int size=items.size();
					for (int i=0;i<size;i++) {
						DataItem di=(DataItem)items.get(i);
						if (di.isActionSupported(DataItemActionType.SORT_NONE)||
								di.isActionSupported(DataItemActionType.SORT_ASCENDING)||
								di.isActionSupported(DataItemActionType.SORT_DESCENDING)||
								di.isActionSupported(DataItemActionType.SORT_HIERARCHICAL_ASCENDING)||
								di.isActionSupported(DataItemActionType.SORT_HIERARCHICAL_DESCENDING)) {
							return 0;
						}
					}
				} catch (MetadataException e) {
					LoggerRepository.getLogger(this.getClass().getName(),null).error(e.getMessage(), e);
				}
				// Reached both when no item supports sorting and when reading the items fails.
				return 4;
            }
        }
        else return 4;

    }
    
    private void updateSortAdapterWithJSPChanges(OLAPSortSelectorInterface sortA) {
        }
 
	public void setSwing(boolean swing) {
		this.swing = swing;
	}

	public boolean isSwing() {
		return swing;
	}

	/**
	 * @return Array with the Level Label Item IDs that were sorted, from input parameters
	 */
	public String[] getLevelLabelSortedItems()
	{
		return llSortedItems;
	}
	
	/**
	 * @param itemIDS array where each element is the ID of an Level Label item element
	 * that was specified in the parameters of the JSP for sorting
	 */
	public void setLevelLabelSortedItems(String[] itemIDS)
	{
		llSortedItems = itemIDS;
	}

	/**
	 * @return Array with the Level Label Sort directions, from input parameters
	 */
	public String[] getLevelLabelSortedDirections()
	{
		return llSortedDirections;
	}
	
	/**
	 * @param directions array where each element is the direction for a corresponding Level Label sort item
	 */
	public void setLevelLabelSortedDirections(String[] directions)
	{
		llSortedDirections = directions;
	}

	/**
	 * @param hierarchy the Level Label Item Hierarchy sort specified in the parameters of the JSP for sorting
	 */
	public void setLevelLabelSortHierarchy(String hierarchy)
	{
		llSortHierarchy = hierarchy;
	}
	
	/**
	 * @return  the Level Label Item Hierarchy sort of the parameters of the JSP for sorting
	 */
	public String getLevelLabelSortHierarchy()
	{
		return llSortHierarchy;
	}

	
	/**
	 * @return Array with the Cell Value Item IDs that were sorted, from input parameters
	 */
	public String[] getCellValueSortedItems()
	{
		return cvSortedItems;
	}
	
	/**
	 * @param itemIDS array where each element is the ID of an Cell Value item element
	 * that was specified in the parameters of the JSP for sorting
	 */
	public void setCellValueSortedItems(String[] itemIDS)
	{
		cvSortedItems = itemIDS;
	}

	/**
	 * @return Array with the Cell Value Sort directions, from input parameters
	 */
	public String[] getCellValueSortedDirections()
	{
		return cvSortedDirections;
	}
	
	/**
	 * @param directions array where each element is the direction for a corresponding Cell Value sort item
	 */
	public void setCellValueSortedDirections(String[] directions)
	{
		cvSortedDirections = directions;
	}

	/**
	 * @param hierarchy the Cell Value Item Hierarchy sort specified in the parameters of the JSP for sorting
	 */
	public void setCellValueSortHierarchy(String hierarchy)
	{
		cvSortHierarchy = hierarchy;
	}
	
	/**
	 * @return  the Cell Value Item Hierarchy sort of the parameters of the JSP for sorting
	 */
	public String getCellValueSortHierarchy()
	{
		return cvSortHierarchy;
	}
}
