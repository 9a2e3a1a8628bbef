package com.ralnoro.dataselectors.dataitems;

import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataNotChangeableException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.swing.visuals.dataselectors.dataitems.DisabledNode;
import com.ralnoro.util.RoleInterface;
import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.LoggerRepository;
import com.ralnoro.util.log.fs.ServicesLogFactory;
import com.ralnoro.util.transforms.TransformException;
import com.ralnoro.util.transforms.TransformInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * TableRoles - data source of roles for selecting data items
 * Information for creating standard tables with columns and filters
 */
public class TableRoles implements DataItemSelectorInterface {

	// Queries used String values
	/** Query type column string value */
	public static final String COLUMN = "column";

	/** Query type slicer string value */
	public static final String SLICER = "slicer";
	
	/** Query type filter string value */
	public static final String FILTER = "filter";
	
	private BusinessQuery _businessQuery;
	
	/** BusinessModel instance */
	protected BusinessModel _businessModel;
	
	/** Array list of roles */
	private ArrayList   _roles;
        
        /** Hashmap of the DataItem objects from the list of items retrieved from the metadata */
	private Map _dataItemMap;
        
        /** List of the reference DataItems for the items added to a role */
        protected List dataItemRefList;
        
        /** List of the original DataItem ids from the metadata */
        protected List originalItemList;
        
        /** query type Summary or Detail */
        protected String queryType;
        
        /** String array of selected items */
        protected String[] selectedItems;
    
	/** Locale of this instance */
	Locale _locale;
	
	/** RB key prefixes */
	public static final String RB_KEY =  "TableRoles."; 
        
        /** RB key prefixes for OLAP TableRoles */
        public static final String RB_KEY2 =  "OLAPTableRoles.";
        
        protected InformationMap iMap;

	/** Logger for this class */
        private CommonLoggerInterface log = null;
	
	 /**
     * Constructor
     */
    public TableRoles(BusinessQuery businessQuery) {
        this(businessQuery, null);
    }

    public TableRoles(BusinessQuery businessQuery, InformationMap imap) {
        super();
        ServicesLogFactory f = null;
        if (null != imap) {
            if (null != imap.getSession())
                f = new ServicesLogFactory(imap.getSession());
            else
                f = new ServicesLogFactory();
        }
        // The logger is looked up by this class's name; f stays null when no InformationMap is
        // passed, so the repository gets no factory in that case.
        this.log = LoggerRepository.getLogger((tableRolesClass == null ? (tableRolesClass = loadClass("com.ralnoro.dataselectors.dataitems.TableRoles")) : tableRolesClass).getName(), f);
        _businessQuery =businessQuery;
        // The business query must not be null; getBusinessModel is called on it before any null
        // check.
        _businessModel = businessQuery.getBusinessModel();
        dataItemRefList = new ArrayList();  // List of reference DataItems for items added to roles
        originalItemList = null;            // List of original DataItem items
        // The map is built from getRoleItems, so _businessModel must be set before this call.
        mapDataSource();                    // Create hash map

        // iMap can be used to obtain the original data items
        if ((businessQuery != null) && (iMap == null)) {
            BusinessModel bqmodel = businessQuery.getBusinessModel();
            // Follows base models until one is an InformationMap; a chain that ends without an
            // InformationMap leaves iMap null.
            while (bqmodel != null && !(bqmodel instanceof InformationMap)) {
                bqmodel = bqmodel.getBaseModel();
            }
            if (bqmodel instanceof InformationMap) {
                iMap = (InformationMap) bqmodel;
            }
        }
    }
    
    /** 
     * addRole
     *
     *  Add a new Role to the TableRoles instance.
     *
     *  @param  name -      column, slicer, or filter constants from this class
     *  @param  label -     role label string
     *  @param  description - role description text
     *  @param  minRoleItemCount - minimum number of selected items in this role
     *  @param  maxRoleItemCount  - maximum number of selected items in this role
     *  @throws IllegalArgumentException - name is null or role name is invalid
     *  @throws IllegalStateException - duplicate role
     */
    public void addRole(String name, String label, String description, int minRoleItemCount, int maxRoleItemCount) {
        if (name == null) {
            throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "nullRoleName.txt",_locale));
        }
        // A null label falls back to the name, and a null description then falls back to the
        // label.
        if (label == null){
			label = name;
		}
        if (description == null) {
            description = label;
        }
        // Validate that this is a new role
        if (isValidRole(name)) {
            // A role counts as a duplicate only when both name and label match (label ignoring
            // case), so the same name may be added twice with different labels.
            if (getRole(name,label) == null) {
				try {
					RoleInterface role = new Role(name, label, description, minRoleItemCount, maxRoleItemCount);
					getRolesList().add(role);
				}
				catch (Exception e) {
					log.error(e.getMessage(), e);
				}
            }
            else {
                throw new IllegalStateException (RB.getStringResource(RB_KEY, "duplicateRole.txt",_locale));
            }
        }
        else {
            throw new IllegalArgumentException (RB.getStringResource(RB_KEY, "invalidRoleType.txt",_locale));
        }
    }
    
    /** 
     * isValidRole
     *
     *  Check to see if this is a valid role
     *
     *  @param  name 
     *  @return true if the role is valid
     */
    protected boolean isValidRole(String name) {		
        if (TableRoles.COLUMN.equals(name) || TableRoles.SLICER.equals(name) || TableRoles.FILTER.equals(name)) {
            return true;
        }
        return false;
    }
    
    /** 
     * getRolesList
     *
     *  Get the ArrayList of Roles
     *
     *  @return ArrayList of Roles
     */
    protected ArrayList getRolesList() {
        // create a new role list if one doesn't exist
        if (_roles == null) {
            _roles = new ArrayList();
        }
        return _roles;
    }
    
    /** 
     * removeAllRoles
     *
     *  Remove all of the roles from the TableRoles data source.
     */
    public void removeAllRoles() {
        // remove all of the existing roles from the array
        getRolesList().clear();
    }

    /** 
     * getRoles
     *
     *  Get all of the roles
     *
     *  @return array of RoleInterface objects
     */
    public RoleInterface[] getRoles() {
        ArrayList rolesList = getRolesList();
        // The empty array doubles as the type hint for toArray, so callers never get null even
        // with no roles.
        RoleInterface[] roleInterfaceArray = new RoleInterface[0];
        // convert the ArrayList to a standard array of RoleInterface
        if (rolesList.size() == 0) {
            return roleInterfaceArray;
        }
        else {
            return (RoleInterface[]) rolesList.toArray(roleInterfaceArray);
        }
    }

    /**
     * getRoleItems (Overloaded)
     *
     *  Return all dataitems from the businessModel that are usable in a query
     *
     *  @return list of the usable data items
     */   
    public List getRoleItems() {
            ArrayList roleItems=new ArrayList();
            if (null != _businessModel) {
                List dataItems=Utils.filterObjects(_businessModel, true, 
                        (dataItemClass == null ? (dataItemClass = loadClass("com.ralnoro.iquery.metadata.business.DataItem")) : dataItemClass));
                // The result of size() is discarded; the call has no effect on the list.
                dataItems.size();
                for(Iterator iter=dataItems.iterator();iter.hasNext();) {
                    Object dataitem=iter.next();
                    if(((DataItem)dataitem).isUsableInQuery()){
                         roleItems.add(dataitem);
                    }
                }
            }
            return roleItems;
        }


 /**   getRoleItems (Overloaded)
    *
    *  Return the filters of the business query for a filter role, otherwise
    *  all dataitems from the businessModel that are usable in a query.
    *
    *  @param isFilterRole true if the items are requested for the filter role
    *  @return list of role items
    */
   protected List getRoleItems( boolean isFilterRole) {
           ArrayList roleItems=new ArrayList();
           if (null != _businessModel) {
               if (isFilterRole) {
                   // For the filter role the list holds a single element, the query's filters
                   // object, not data items.
                   roleItems.add(_businessQuery.getFilters());
               }
               else {   // not filter role, i.e., column or rowrole     
                   List dataItems = _businessModel.getObjects(true,
					  	  (dataItemClass == null ? (dataItemClass = loadClass("com.ralnoro.iquery.metadata.business.DataItem")) : dataItemClass));
                   for(Iterator iter=dataItems.iterator();iter.hasNext();) {
                       Object dataitem=iter.next();
                       if(((DataItem)dataitem).isUsableInQuery()){
                            roleItems.add(dataitem);
                       }
                   }
               }
           }
           return roleItems;
       }
   
   /** removeItemsNotSupportingDetail
     *
     *  Remove any items from the list that do not support the detail usage.
     *
     *  @param  items  - List of items to check
     *  @return returns the list of valid items
     */
    protected List removeItemsNotSupportingDetail( List items)
    {
        List detailItemList = new ArrayList();
        DataItem item = null;
        
        for (int i = 0; i < items.size(); i++) // parse list
        {
            item = (DataItem) items.get(i);

            if (item.isActionSupported(DataItemActionType.USAGE_DETAIL)) // action supported
            {
                detailItemList.add(item); // add to list
            }
        }
        return detailItemList;
    }

   
   /**
   * removeDuplicateItems removes a dataItemReference from the items list when
   * its parent has already been seen in the list.
   * @param allDataItems is a List of DataItems
   * @return A cleaned up List of DataItems
   */
   protected List removeDuplicateItems( List allDataItems)
   {
       List parentItemList = new ArrayList();
       List removeItemList = new ArrayList();
       Iterator iter = allDataItems.iterator();
       
       while (iter.hasNext())
       {
           DataItem item = (DataItem)iter.next();
           
           if (item instanceof DataItemReference)
           {
               DataItem parentitem = ((DataItemReference)item).getBaseDataItem();
               // The base item and the reference itself are both recorded, so a later reference to
               // the same base item, or the base item itself appearing after a reference, is
               // marked as a duplicate. The first reference to a base item is kept.
               if (parentItemList.contains(parentitem)) {
                   removeItemList.add(item);
               }
               else {
                   parentItemList.add(parentitem);
               }
               parentItemList.add(item);
           }
           else {   // not a data item reference
               parentItemList.add(item);
           }
       }
       
       // Remove the duplicates
       Iterator removeIter = removeItemList.iterator();
       while (removeIter.hasNext()) {
           Object cur = removeIter.next();
           // Removal happens after the scan so the list is not changed while it is being iterated;
           // remove drops only the first equal element each time.
           allDataItems.remove(cur);
       }
       
       return allDataItems;
   }
        
    /**
     *   using the list of data items, revertRefsToBaseItems replaces
     *   data item references by their base data item.
     *   @param allDataItems
     *   @return List  A list of data items without data item references
     */
    protected List revertRefsToBaseItems(List allDataItems) {
        List baseItemList = new ArrayList();
		DataItem item = null;
        Iterator iter = allDataItems.iterator();
        
        while (iter.hasNext()) {
            item =(DataItem)iter.next();
            
            if (item instanceof DataItemReference) {
                DataItem parentitem = ((DataItemReference)item).getBaseDataItem();
                baseItemList.add(parentitem);
            }
			else {   // not a data item reference
				baseItemList.add(item);
			}
        }
              
        return baseItemList;
	}
    
    /**
     * mapDataSource
     *
     * Maps the String id of each DataItem to the DataItem.  If a DataItemReference
     * is added, it has its own key and the base item id has a key too.
     */
    public void mapDataSource() {
        if (_dataItemMap == null) {
            _dataItemMap = new HashMap();
        }
        else {
            _dataItemMap.clear();
        }
        
        List allItems = getRoleItems();
        Iterator iter = null;
        
        iter = allItems.iterator();
        
        while (iter.hasNext()) {
            DataItem dataitem = (DataItem)iter.next();
			 String thisid = null;
			try {
				thisid = dataitem.getID();
			}
			catch (InvalidIDException e) {
				log.error(e.getMessage(), e);
			}
            
            // If getID failed, thisid is null and the item is stored under the null key, which a
            // HashMap allows.
            _dataItemMap.put(thisid, dataitem);
            
            if (dataitem instanceof DataItemReference) {
                DataItem baseDataItem = ((DataItemReference) dataitem).getBaseDataItem();
				String baseid = null;
				try {
					baseid = baseDataItem.getID();
				}
				catch (InvalidIDException e) {
					log.error(e.getMessage(), e);
				}
                // The base item is stored under its own id as well, so lookups by either the
                // reference id or the base id find something.
                _dataItemMap.put(baseid, baseDataItem);
            }
        }
    }
    
    /**
     * getItemFromItemMap
     *
     * Get the DataItem from the Map by providing its ID.
	 * When the id of a base item is passed in, the DataItemReference in the
	 * item map that refers to that base item is returned, because the data
	 * item reference may have some properties assigned to it that the base
	 * item does not have.
     *
     *  @param  itemid            String id of the item to retrieve
     *  @return DataItem with the passed in id
     */
    public Object getItemFromItemMap(String itemid) {
		Object itemFromMap = null;
        Map itemmap = getDataItemMap();
		Collection valueSet = itemmap.values();
		Iterator iter = valueSet.iterator();
		while (iter.hasNext()) {
			DataItem item = (DataItem)iter.next();
			if (item instanceof DataItemReference) {
				DataItem parentItem = ((DataItemReference)item).getBaseDataItem();
				try {
					// The last reference whose base id matches wins, since the loop does not stop
					// at the first match; the order follows the HashMap's iteration order.
					if (itemid.equals(parentItem.getID())) {
						itemFromMap = item;
					}
				}
				catch (InvalidIDException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		// Only when no reference to the id exists is a direct lookup used, so a reference is
		// preferred over the base item it points to.
		if (null == itemFromMap) {
			itemFromMap = itemmap.get(itemid);
		}
		
		return itemFromMap;
    }
	
	
	/**
	 * getBaseItemId
	 *
	 * Find the base id for the data item reference with the given id.
	 *
	 * @param itemid
	 * @return  String the base id of the data item reference
	 */
	public String getBaseItemId(String itemid) {
		Object itemFromMap = null;
		Map itemmap = getDataItemMap();
		Collection valueSet = itemmap.values();
		Iterator iter = valueSet.iterator();
		while (iter.hasNext()) {
			DataItem item = (DataItem)iter.next();
			if (item instanceof DataItemReference) {
				try {
					// Returns the base id of the first matching reference; a plain data item with
					// that id yields null.
					if (itemid.equals(item.getID())) {
						DataItem parentItem = ((DataItemReference)item).getBaseDataItem();
						return parentItem.getID();
					}
				}
				catch (InvalidIDException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		
		// Can only have a base item id if item in itemmap is a data item reference; act accordingly
		return null;
	}
	
	public boolean isThisItemAReferenceInItemMap(String itemid) {
		Map itemmap = getDataItemMap();
		Collection valueSet = itemmap.values();
		Iterator iter = valueSet.iterator();
		while (iter.hasNext()) {
			DataItem item = (DataItem)iter.next();
			try {
				// Ids are compared ignoring case here, unlike the exact match used by
				// getItemFromItemMap and getBaseItemId.
				if (item.getID().equalsIgnoreCase(itemid)) {
					if (item instanceof DataItemReference) {
						return true;
					}
				}

			}
			catch (InvalidIDException e) {
				log.error(e.getMessage(), e);
			}
		}				
		
		return false;
	}

	public boolean isThisItemInAvailableList(String itemid, RoleInterface role) {
		List availableItems = role.getAvailableRoleItems();
		String thisid = null;
		Iterator iter = availableItems.iterator();
		while (iter.hasNext()) {
			DataItem item = (DataItem)iter.next();
			try {
				thisid = item.getID();
			}
			catch (InvalidIDException e) {
				log.error(e.getMessage(), e);
			}
			// If getID fails on the first item, thisid is still null and this comparison throws
			// NullPointerException; on later items it reuses the previous id.
			if (thisid.equalsIgnoreCase(itemid)) {
				return true;
			}
		}
		return false;
	}

	public boolean isThisItemInRoleRefList(String itemid, RoleInterface role) {
		List reflist = ((Role)role).getDataItemReferenceList();
		String thisid = null;
		Iterator iter = reflist.iterator();
		while (iter.hasNext()) {
			DataItem item = (DataItem)iter.next();
			try {
				thisid = item.getID();
			}
			catch (InvalidIDException e) {
				log.error(e.getMessage(), e);
			}
			if (thisid.equalsIgnoreCase(itemid)) {
				return true;
			}
		}
		return false;
	}

	protected List getOriginalItemList() {
		return originalItemList;
	}

	public Map getDataItemMap() {
		return _dataItemMap;
	}

	public void setDataItemMap(Map map) {
		_dataItemMap = map;
	}

	/**
	 * getID
	 *
	 * Build an id for the object from its identity hash code.
	 *
	 * @param object
	 * @return String id, or null if the object is null
	 */
	public static String getID(Object object) {
		String id = null;
		if (object != null) {
			// The id comes from the identity hash code in hex, for example an object whose
			// identity hash is 255 gets "ff"; distinct objects can share an id.
			id = Integer.toHexString(System.identityHashCode(object));
		}
		return id;
	}

	/**
	 * setSelectedItemsQueryType
	 *
	 * Set the usage of the selected items of all roles according to the query type
	 * ("group" or "detail").
	 *
	 * @param queryType
	 */
	public void setSelectedItemsQueryType(String queryType) {
		RoleInterface[] rolesUsed = getRoles();
		DataItemActionType usage = null;
		// Any query type other than "group" or "detail" leaves usage null, and that null is passed
		// to isActionSupported for every selected item.
		if (queryType.equalsIgnoreCase("group")) {
			usage = DataItemActionType.USAGE_CATEGORY;
		}
		else if (queryType.equalsIgnoreCase("detail")) {
			usage = DataItemActionType.USAGE_DETAIL;
		}
		int count = rolesUsed.length;
		for (int i = 0; i < count; i++) {
			RoleInterface thisrole = rolesUsed[i];
			List selecteditems = thisrole.getRoleItems();
			int count2 = selecteditems.size();
			for (int j = 0; j < count2; j++) {
				DataItem thisitem = (DataItem)selecteditems.get(j);
				try {
					if (thisitem.isActionSupported(usage)) {
						thisitem.setUsage(usage);
					}
				}
				catch (MetadataException e) {
					// The MetadataException is replaced without its cause, so the original message
					// is lost.
					throw new IllegalArgumentException("Item does not support usage");
				}
			}
		}
	}

	/**
	 * removeNotUsableItems
	 *
	 * Remove any items that are not valid based on isUsableInQuery
	 *
	 * @param allDataItems
	 */
	protected List removeNotUsableItems( List allDataItems)
	{
	    // item cleanup
	    DataItem item = null;
	    Iterator iter = allDataItems.iterator();
	    
	    while ( iter.hasNext() )
	    {
	        item = (DataItem)iter.next();
	        
			if ( ! item.isUsableInQuery())
	        {
	            // Iterator.remove changes the list passed in; the returned list is the same
	            // object.
	            iter.remove();
	        }
	    }
	    
	    return allDataItems;
	}
    
    /** 
     * getAllAvailableNodeIds
     *
     * Get the list of ids of all DataItems of the business model that are usable
     * in a query.  If useOriginalIds is set, the id of a data item reference in a
     * role is replaced by the id of its base item (see getIdFromDataItemRefList).
	 * When a calculated item in a data item reference is used in the available items
	 * list, the data item reference object is put to the id list and the base item
	 * of the reference is removed from the id list.
     *
     *  @param   useOriginalIds    flag indicating whether original ids should be used
     *  @return List List of DataItem Ids
     */
    public List getAllAvailableNodeIds(boolean useOriginalIds) {
        List allItems = Utils.filterObjects(_businessModel, true, 
				   (dataItemClass == null ? (dataItemClass = loadClass("com.ralnoro.iquery.metadata.business.DataItem")) : dataItemClass));
		
		allItems = removeNotUsableItems(allItems);
		
		List allIds = new ArrayList();
		List calcItemRefList = new ArrayList();  // calc items in refs for which the base item must be removed.
		String thisid = null;
		DataItem thisitem = null;
		
		for (int i = 0; i < allItems.size(); i++) {
			thisitem = (DataItem)allItems.get(i);
			try {
				thisid = thisitem.getID();
				if (useOriginalIds) {
					// When original ids are requested, an id of a reference held by a role is
					// swapped for its innermost base item's id.
					thisid = getIdFromDataItemRefList(thisid);
				}
			} 
			catch (InvalidIDException e) {
				log.error(e.getMessage(),e);
			}
			
			// Only references to calculated items are collected; their base item ids are dropped
			// below so the item is not listed twice.
			if (thisitem instanceof DataItemReference && thisitem.isCalculatedItem()) {
				calcItemRefList.add(thisitem);   // save up the data item references.
			}
			allIds.add(thisid);
		}
		
		for (int j = 0; j < calcItemRefList.size(); j++) {
			DataItem baseitem = ((DataItemReference)calcItemRefList.get(j)).getBaseDataItem();
			try {
				thisid = baseitem.getID();
				if (allIds.contains(thisid)) {
					// List.remove(Object) drops only the first occurrence of the id.
					allIds.remove(thisid);   // remove the base item because the reference represents it.
				}
			}
			catch (InvalidIDException e) {
				log.error(e.getMessage(),e);
			}
		}
		
		return allIds;
	}
	
	protected List removeCalculatedItemBaseItems(List listOfItems) {
		int numItems = listOfItems.size();
		List calcItemList = new ArrayList();
		
		for (int i = 0; i < numItems; i++) {
			Object thisitem = listOfItems.get(i);
			if (thisitem instanceof DataItemReference && ((DataItem)thisitem).isCalculatedItem()) {
				calcItemList.add(thisitem);
			}
		}
		
		int numCalcItems = calcItemList.size();
		for (int i = 0; i < numCalcItems; i++) {
			Object ref = calcItemList.get(i);
			Object baseitem = ((DataItemReference)ref).getBaseDataItem();
			// The base item is compared with equals; remove drops its first occurrence from the
			// list passed in, which is changed in place.
			if (listOfItems.contains(baseitem)) {
				listOfItems.remove(baseitem);
			}
		}
		
		return listOfItems;
	}
	
    /**
     * getMoveTargetRoles  Not implemented for Table Roles
     *
     * @return null
     */
    public List getMoveTargetRoles(){
        return null;
    }
    
    /** 
     * getAvailableTreeModel (Overloaded)
     *
     * Get the tree model of all of the business model data items, with the
     * items that are valid in the selected role available.
     *
     * @param transform transformer instance
     * @param selectedRole name or label of the selected role; the first role if null
     * @return TreeModel of the data items
     */
    public TreeModel getAvailableTreeModel(TransformInterface transform, String selectedRole) {
	RoleInterface[] rolesUsed = getRoles();
	List availableItems = null;
	List allItems = Utils.filterObjects(_businessModel, true,
					    (dataItemClass == null ? (dataItemClass = loadClass("com.ralnoro.iquery.metadata.business.DataItem")) : dataItemClass));
	allItems = removeNotUsableItems(allItems);
	allItems = removeDuplicateItems(allItems);
			
	// The original id list is captured only once, from the first call, and later calls keep that
	// snapshot.
	if (null == originalItemList) { // create it from original item list
	    setOriginalItemList(allItems);
	}
	if (null != selectedRole) {
	    int count=rolesUsed.length;
	    for(int i=0;i<count; i++)
		if(rolesUsed[i].getRoleName().equalsIgnoreCase(selectedRole) ||
		   rolesUsed[i].getRoleLabel().equalsIgnoreCase(selectedRole)){
		    
		    availableItems=rolesUsed[i].getAvailableRoleItems();
		    break;
		}
	}
	else { 
	    // With no selected role the first role is used, so at least one role must have been added
	    // or this throws ArrayIndexOutOfBoundsException.
	    availableItems=rolesUsed[0].getAvailableRoleItems();
	}  
	String querytype = getQueryType();
	if (null != querytype) {
	    // In a detail query only items that support the detail usage remain available.
	    if (querytype.equalsIgnoreCase("detail")) {
		availableItems = removeItemsNotSupportingDetail(availableItems);
	    }
	}
		
	TreeModel tm = BusinessModelTreeModelFactory.getTreeModel(allItems, 
								  availableItems, 
								  transform, 
								  false,
								  getLocale(),
								  null,
								  iMap);
	return tm;
    }
    
    protected void dumpThisItemList( List items )
    {
	for ( int i = 0; i < items.size(); i++ )
	{
	    try
	    {
		DataItem thisitem = (DataItem)items.get(i);
		System.out.println("This item is " + thisitem.getLabel() + 
				   " id is " + thisitem.getID() );
		if ( thisitem instanceof DataItemReference ) {
		    System.out.println("item is a DIR");
		}
		else {
		    System.out.println("item is not a DIR");
		}
	    }
	    catch ( MetadataException e )
	    {
		log.error(e.getMessage(),e);
	    }
	}
    }
    
    protected void setOriginalItemList( List allItems )
    {
	originalItemList = new ArrayList();
	
	/* Get ids of all original objects */
	DataItem thisitem = null;
	String thisid = null;
	for (int i = 0; i < allItems.size(); i++ ){
	    thisitem = (DataItem)allItems.get(i);
	    try {
		thisid = thisitem.getID();
	    }
	    catch (InvalidIDException e) {
		log.error(e.getMessage(), e);
	    }
	    // A failed getID adds the previous item's id, or null for the first item, so the list
	    // stays the same length as allItems.
	    originalItemList.add(thisid);
	}
    }
     
    /**
     *  getAvailableEnabledNodeIds
     *
     *  Get the ids of the items available in the selected role.
     */
    public List getAvailableEnabledNodeIds(String selectedRole) {
            RoleInterface[] rolesUsed=getRoles();
            List availableItems = null;
            List roleDataItemRefList = null;
            
            int count = rolesUsed.length;
            for(int i=0; i<count; i++) {
                
                // Only the role name is matched here, not the label; with no match availableItems
                // stays null and the loop below throws NullPointerException.
                if (rolesUsed[i].getRoleName().equalsIgnoreCase(selectedRole)) { // Get items
                    availableItems = rolesUsed[i].getAvailableRoleItems();
                    availableItems = removeDuplicateItems(availableItems);
                    roleDataItemRefList =((Role)rolesUsed[i]).getDataItemReferenceList();
                    break;
                }                
            }
    
            String queryType = getQueryType();           
            if (queryType != null && queryType.equalsIgnoreCase("detail")) {
                availableItems = removeItemsNotSupportingDetail(availableItems);
            }
                             
            ArrayList availableIds = new ArrayList();
            DataItem thisitem = null;
            String thisid = null;   
            
            for (int i = 0; i < availableItems.size(); i++ ) {
                thisitem = (DataItem)availableItems.get(i);
                try {
                    thisid = thisitem.getID();
                }
                catch(InvalidIDException e) {
                   log.error(e.getMessage(),e);  
                }
                availableIds.add(thisid);
            }
            
            return availableIds;    
        }
     
    public void cleanUp(String mode) {
        RoleInterface[] rolesUsed = getRoles();      
        List roleDataItemRefList = null;
        
        int count = rolesUsed.length;
        for(int i=0;i<count; i++) {
            roleDataItemRefList = ((Role)rolesUsed[i]).getDataItemReferenceList();   
            for (int j = 0; j < roleDataItemRefList.size(); j++) {
                DataItemReference ref = (DataItemReference)roleDataItemRefList.get(j);
                try {
                    // Every reference created for role items is removed from the business model;
                    // the role's own reference list and items are left unchanged, and mode is not
                    // used.
                    _businessModel.removeBusinessItem(ref);
                }
                catch (MetadataException e) {
                    log.error(e.getMessage(), e);
                }
            }
            // Clearing the local variable does not change the role's list.
            roleDataItemRefList = null;
        }
    }
    
    private DataItemReference getDataItemReference(DataItem item, List reflist) {
        try {
            String originalItemId = item.getID();
            Iterator iter = reflist.iterator();
            String thisid = null;
            String refid = null;
        
            while (iter.hasNext()) {
                DataItemReference ref = (DataItemReference)iter.next();
                refid = ref.getID();
                DataItem baseitem = ref.getBaseDataItem();
                thisid = baseitem.getID();
                // Matches the reference whose base item id equals the item's id, ignoring case;
                // refid is read but not used.
                if (thisid.equalsIgnoreCase(originalItemId)) {
                    return ref;
                }
            
            }
        }
        catch (InvalidIDException e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }
    
    /**
     * getIdFromDataItemRefList
     *
     * If the id belongs to a data item reference in one of the roles, get the
     * id of the innermost base data item of that reference; otherwise return
     * the id passed in.
     */
    private String getIdFromDataItemRefList(String itemid) {
        RoleInterface[] rolesUsed = getRoles();
        
        List roleDataItemRefList = null;
        int count = rolesUsed.length;
        
        for(int i=0; i<count; i++) {
            roleDataItemRefList = ((Role)rolesUsed[i]).getDataItemReferenceList();   
            Iterator iter = roleDataItemRefList.iterator(); 
        
            String thisid = null;
            String refid = null;
        
            try {
                while (iter.hasNext()) {
                    DataItemReference ref = (DataItemReference)iter.next();
                    refid = ref.getID();
                    if (refid.equals(itemid)) { 
                        DataItem baseitem = ref.getBaseDataItem();
                    // References can point at other references, so the chain is followed until a
                    // base item that is not a reference is reached.
                    while (baseitem instanceof DataItemReference) { // handle more than one level of references
						baseitem = ((DataItemReference)baseitem).getBaseDataItem();
					}
                        thisid = baseitem.getID();
                    
                    return thisid;
                    }
                }
            }
            catch (InvalidIDException e) {
                log.error(e.getMessage(), e);
            }
        }
        
        // Ids that belong to no role's reference, and ids whose lookup failed, come back
        // unchanged.
        return itemid;  // if no base id, just return the one passed in.
    }

    /** 
     * getAvailableItemInfoList
     *
     * Not implemented by TableRoles.
     *
     * @param selectedRole
     * @return null
     */
    public List getAvailableItemInfoList(String selectedRole) {
        return null;
    }
    
    /** 
     * getSelectedItemInfoList
     *
     * Not implemented by TableRoles.
     *
     * @param selectedRole
     * @return null
     */
    public List getSelectedItemInfoList(String selectedRole) {
		return null;
    }	
	
    /** 
     * getSelectedTreeModel 
     *
     * Get the tree model of the business model for the currently selected items.
     *
     * @param transform
     * @param selectedRole
     * @return TreeModel  The tree model of the selected items of all roles
     */
    public TreeModel getSelectedTreeModel(TransformInterface transform, String selectedRole) {
        DataItemTreeNodeInfo rootinfo = new DataItemTreeNodeInfo("selected_rootnode", "selected_rootnode", "selected_rootnode");
        DefaultMutableTreeNode selectedRootNode = (DefaultMutableTreeNode)new DisabledNode(rootinfo);
        if (null != transform) {
            try {
                // The transform may return a different node; if it throws, the untransformed root
                // is kept.
                selectedRootNode = (DefaultMutableTreeNode)transform.transform(selectedRootNode);
            }
            catch (TransformException e) {
                log.error(e.getMessage(), e);
            }
        }
        
        RoleInterface[] availableRoles = getRoles();
        int numRoles = availableRoles.length;
        String roleLabel = null;
        String roleName = null;
        List selectedItems = null;
        
        for (int i = 0; i < numRoles; i++) {
            roleLabel = availableRoles[i].getRoleLabel();
            roleName = availableRoles[i].getRoleName();
            selectedItems = availableRoles[i].getRoleItems();
            
            TreeNode rolenode = BusinessModelTreeModelFactory.getSelectedModelNode(roleLabel, roleName, selectedItems, transform, selectedRole);
             
            
            // With several roles each role gets its own node under the root; with one role its
            // children are lifted straight onto the root.
            if(numRoles > 1){
            	selectedRootNode.add((DefaultMutableTreeNode)rolenode);
            }else{
            	 // if only 1 role, we don't want the role name(label) node 
                int numberOfChildren = rolenode.getChildCount();
       		 	for (int j =0; j < numberOfChildren; j++){
                    // Index 0 is taken each time because adding a node to a new parent removes it
                    // from rolenode, so the next child moves to index 0.
                    selectedRootNode.add((DefaultMutableTreeNode)rolenode.getChildAt(0));
       		 	}
            }
        }
     
        DefaultTreeModel selectedModel = new DefaultTreeModel(selectedRootNode);
        return selectedModel;	
    }   
    
    /** 
     * getAvailableRoleItems
     *
     * Get the items that are available for the given role.  If the role already
     * holds its maximum number of items, the list is empty.  When there is more
     * than one role, items selected in any role are removed from the list.
     *
     * @return  List of available items
     */
    protected List getAvailableRoleItems(RoleInterface role) {
		boolean isFilterRole = FILTER.equals(role.getRoleName());
        List allAvailableRoleItems = getRoleItems(isFilterRole); 
        List currentRoleItems=role.getRoleItems();                  

		// A maximum of 0 means no limit. The test is equality, so a role already over its maximum
		// still gets items offered.
		if (role.getMaxRoleItemCount()!=0 && currentRoleItems.size()==role.getMaxRoleItemCount()){

			allAvailableRoleItems.clear();
			return allAvailableRoleItems;	
        }
        
        RoleInterface[] roles = getRoles();      
        // With a single role, items already in it stay available; with several roles, items
        // selected in any role, including this one, are removed.
        if(roles.length > 1) {
			int count = roles.length;
			for(int i = 0; i < count; i++) {
				List roleItems = roles[i].getRoleItems();
				int count2 = roleItems.size();
				for(int j = 0; j < count2; j++) {
					if(allAvailableRoleItems.contains(roleItems.get(j))){
						allAvailableRoleItems.remove(roleItems.get(j));
					}
				}
			}
		}
		return allAvailableRoleItems;
    }
    
    /** 
     * getRole
     *
     *  Get the specific role from the ArrayList 
     *
     *  @param  name 
     *  @param label 
     *  @return RoleInterface role
     */
    public RoleInterface getRole(String name, String label) {
        if (name ==null || getRoles().length==0) {
            return null;
        }
        else {
            ArrayList rolesList = getRolesList();
            // find and return a role with the given name
            for (int i = 0, count = rolesList.size(); i < count; i++) {
                RoleInterface role = (RoleInterface) rolesList.get(i);
                // A null label here throws NullPointerException once a role with a matching name
                // is found; addRole never passes null because it substitutes the name first.
                if (name.equals(role.getRoleName()) && label.equalsIgnoreCase(role.getRoleLabel())) {
                    return role;
                }
            }
            // if can't find this role, return null
            return null;
        }    
    }        
    
    /** 
     * hasValidRoles
     *
     *  Check if the roles have valid items (if they are required)
     *
     *  @return  true if the role items are valid (have the minimum required)
     */
    protected boolean hasValidRoles() {
        // iterate through the roles to verify if they have valid number of items
        RoleInterface[] roles = getRoles();
	int count = roles.length;
        for (int i = 0; i < count; i++) {
            List roleItems = roles[i].getRoleItems();            
	    
            int roleMinCount = roles[i].getMinRoleItemCount();
            int roleMaxCount = roles[i].getMaxRoleItemCount();
            // if there are no items on this role is it valid?
            if (roleItems.size() == 0) {				
                // if this is a required role then it is not valid if it is empty
		if (roleMinCount != 0) {
		    return false;
		}
	    } else if ((roleItems.size() < roleMinCount) || ((roleItems.size() > roleMaxCount) && roleMaxCount != 0)) {
		// this role does not have a valid number of items
                return false;        
            }
        }
        return true;
    }
    
    /** 
     * getStatusMessage
     *
     *  Get the status message for this implementation.  Check if the roles are valid.
     *
     *  @return  String status message
     */
    public String getStatusMessage() {
        if (!hasValidRoles()) {
            // A non-null message signals invalid roles; null means all roles hold an allowed
            // number of items.
            return RB.getStringResource(RB_KEY, "inValidRole.txt",_locale);
        }
        else {
            return null;
        }
    }
    
    /** 
     * getLocale
     *
     * Get the locale for this instance
     *
     * @return Locale  locale of this instance
     */
    public Locale getLocale() {
        return _locale;
    }
    
    /** 
     * setLocale 
     *
     * Set the locale of this instance and update the role labels
     *
     * @param locale locale of this instance
     */
    public void setLocale(Locale locale) {
        _locale = locale;
        RoleInterface[] allRoles = getRoles();
        RoleInterface thisrole = null;
        for (int i = 0; i < allRoles.length; i++) {
            thisrole = allRoles[i];
            // Only roles named "column" or "row" get a localized label; other roles keep their
            // label. "row" is not a name addRole accepts.
            if (thisrole.getRoleName().equalsIgnoreCase("column")) {
                ((Role)thisrole).setRoleLabel(RB.getStringResource(RB_KEY, "columnRoleLabel.txt",_locale));
            }
            else if (thisrole.getRoleName().equalsIgnoreCase("row")){
                ((Role)thisrole).setRoleLabel(RB.getStringResource(RB_KEY2, "rowRoleLabel.txt", _locale));
            }     
        }

        
    }
    
    /** 
     * isCalculatedItemSelected
     *
     *  Check if any of the items selected on this instance are calculated items
     *
     *  @return true if one of the items is a calculated item
     */
    public boolean isCalculatedItemSelected() {
		RoleInterface[] rolesUsed = getRoles();
		List selectedItems = null;
		DataItem thisitem = null;
	
		int count = rolesUsed.length;
		for(int i = 0; i < count; i++) {        
            selectedItems = rolesUsed[i].getRoleItems();			
			int count2 = selectedItems.size();
			for (int j = 0; j < count2; j++)
			{
				thisitem = (DataItem)selectedItems.get(j);
				if (thisitem.isCalculatedItem()){
					return true;
				}
			}		
		}
		
        return false;
    }

    /** 
     * queryItemsSupportDetailUsage
     *
     *  Check if all of the items selected on this instance support the detail usage
     *
     *  @return true if every selected item supports the detail usage
     */
    public boolean queryItemsSupportDetailUsage() {
		RoleInterface[] rolesUsed = getRoles();        
		List selectedItems = null;
		DataItem thisitem = null;
		int count = rolesUsed.length;
		for(int i=0; i<count; i++) {  
            selectedItems = rolesUsed[i].getRoleItems();
			int count2 = selectedItems.size();
			for (int j = 0; j < count2; j++)
			{
				thisitem = (DataItem)selectedItems.get(j);
				if (!thisitem.isActionSupported(DataItemActionType.USAGE_DETAIL)) {
					return false;
				}
			}
		}
		
		return true;
    }
    
    public boolean allQueryItemsAreDetailUsage() {
        RoleInterface[] rolesUsed = getRoles();
        List selectedItems = null;
        DataItem thisitem = null;
        boolean returnValue = true;
        
        int count = rolesUsed.length;
        for (int i = 0; i < count; i++) {
            selectedItems = rolesUsed[i].getRoleItems();
            // A role with no selected items makes the result false, so an empty role is never
            // treated as all detail usage.
            if (selectedItems.size() == 0) {
                returnValue = false;
            }
            int count2 = selectedItems.size();
            for (int j = 0; j < count2; j++) {
                thisitem = (DataItem) selectedItems.get(j);
                // The usage is compared by reference, as the action types are used as shared
                // constants.
                if (thisitem.getUsage() != DataItemActionType.USAGE_DETAIL) {
                    returnValue = false;
                    break;
                }
            }
            if (!returnValue) {
                return returnValue;
            }
        }

        return returnValue;
    }
    
    public void setQueryType( String queryType ) {     
        this.queryType = queryType;
    }
    
    public String getQueryType() {
        return queryType;
    }   
	
	/**
	* The action button for moving an item up is always valid
	*/
	public boolean isItemMoveUpValid() {
		return true;
	}   
	
	/**
	* The action button for moving an item down is always valid
	*/
	public boolean isItemMoveDownValid() {
		return true;
	} 
	
    public void setSelectedItems( String[] items) {
        this.selectedItems = items;
        
    }

    /**
     * Lets a checked Throwable be thrown without declaring it; the cast is unchecked, so the
     * original exception is thrown as is.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        @SuppressWarnings("unchecked")
        T throwable2 = (T) throwable;
        throw throwable2;
    }

    static Class loadClass(String className) {
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException exception) {
                // A missing class becomes NoClassDefFoundError with the lookup failure as its
                // cause.
                throw new NoClassDefFoundError().initCause(exception);
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

	/**
	 * These hold classes loaded on first use by the lazy checks elsewhere in this class; the
	 * checks are not synchronized.
	 */
	static Class tableRolesClass;
	static Class dataItemClass;
    
    protected class Role implements RoleInterface {

        
        /* name of this role */
        private String _name;

        /* label of this role */
        private String _label;
        
        /* description of this role */
        private String _description;

        /* minimum number of items required by this role */
        private int _minCount;
        
        /* maximum number of items allowed by this role */
        private int _maxCount;
        
        /* list of role items */
        protected ArrayList _roleItems;
        
	private List dataItemRefList;
	
	
		
        /**
         * Constructor
         */
        public Role(String name, String label, String description, int minCount, int maxCount) 
                throws IllegalArgumentException {
            super();
            if (name == null) {
                // Messages use the enclosing instance's locale, which can be null until setLocale
                // is called.
                throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "nullRoleName.txt",_locale));
            }
            
            _name = name;
            
            if (label == null) {
                throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "nullRoleLabel.txt",_locale));
            }
        
            _label = label;
            
            if (description == null) {
                _description = _label;
            }
            else {
                _description = description;
            }
            
            // Counts are checked only for being negative; a minimum above the maximum is accepted.
            if (minCount < 0) {
                throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "negativeMinimumCount.txt",_locale));
            }
            _minCount = minCount;
        
            if (maxCount < 0) {
                throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "negativeMaximumCount.txt",_locale));
            }
            _maxCount = maxCount;
        
	    // always create new role item list
	    _roleItems = new ArrayList();

	    dataItemRefList = new ArrayList();	
        }
	
		public List getDataItemReferenceList() {
			return dataItemRefList;
		}
        
        /* (non-Javadoc)
         * @see com.ralnoro.util.RoleInterface#getRoleName
         */
        public String getRoleName() {
	    return _name;
        }
  
        /* (non-Javadoc)
         * @see com.ralnoro.util.RoleInterface#getRoleLabel
         */
        public String getRoleLabel() {
	    return _label;
        }
        
        /* (non-Javadoc)
         * @see com.ralnoro.util.RoleInterface#setRoleLabel
         */
        public void setRoleLabel(String label) {

	    _label = label;
        }
        
        /* (non-Javadoc)
         * @see com.ralnoro.util.RoleInterface#getRoleDetailedLabel
         */
        public String getRoleDetailedLabel() {
	    return _label;
        }
        
        /* (non-Javadoc)
         * @see com.ralnoro.util.RoleInterface#setRoleDetailedLabel
         */
        public void setRoleDetailedLabel(String label) {
        }
        
        /* (non-Javadoc)
         * @see com.ralnoro.util.RoleInterface#getRoleDescription
         */
        public String getRoleDescription() {
	    return _description;
        }
        
        /* (non-Javadoc)
         * @see com.ralnoro.util.RoleInterface#getMinRoleItemCount
         */
        public int getMinRoleItemCount() {
	    return _minCount;
        }
    
        /* (non-Javadoc)
         * @see com.ralnoro.util.RoleInterface#getMaxRoleItemCount
         */
        public int getMaxRoleItemCount() {
	    return _maxCount;
        }
    
        /* (non-Javadoc)
         * @see com.ralnoro.util.RoleInterface#getRoleOpenedIcon
         */
        public String getRoleOpenedIcon() {
            return null;
        }
        
        /* (non-Javadoc)
         * @see com.ralnoro.util.RoleInterface#getRoleClosedIcon
         */
        public String getRoleClosedIcon() {
            return null;
        }
        
        /* (non-Javadoc)
         * @see com.ralnoro.util.RoleInterface#getRoleDisabledIcon
         */
        public String getRoleDisabledIcon() {
            return null;
        }

        /* (non-Javadoc)
         * @see com.ralnoro.util.RoleInterface#getAvailableRoleItems
         */
        public List getAvailableRoleItems() {
            List toreturn = TableRoles.this.getAvailableRoleItems(this);
	    return toreturn;
        }
        
        /* (non-Javadoc)
         * @see com.ralnoro.util.RoleInterface#getRoleItems()
         */
        public List getRoleItems() {
	    // create new list and make copy of contents
	    ArrayList items = new ArrayList();
	    // A copy is returned so callers cannot change the role's items by editing the list they
	    // get.
	    int count = _roleItems.size();
	    for (int i = 0; i < count; i++) {
	    	items.add(_roleItems.get(i));
	    }
	    return items;
        }        
        
        /* (non-Javadoc)
         * @see com.ralnoro.util.RoleInterface#moveRoleItem
		 */
		public void moveRoleItem(Object item, int index) {
			int currentItemIndex =_roleItems.indexOf(item);
			if (currentItemIndex >=0){
				// index is a relative offset, for example -1 moves up one place; a target outside
				// the list leaves the order unchanged. The two items swap places rather than
				// shifting the others.
				int moveindex = currentItemIndex+index;
				if (moveindex >= 0 && moveindex < _roleItems.size()){
					Collections.swap(_roleItems, currentItemIndex, currentItemIndex+index);
				}
			}
        }
    
		/* (non-Javadoc)
         * @see com.ralnoro.util.RoleInterface#addRoleItem
         */
        public void addRoleItem(Object item) {
            addRoleItem(item,null);
		}
		
		public void addRoleItem(Object item, List availableRoleItems) {		       
		    
			// Callers adding many items pass one list worked out in advance, so every item is
			// checked against the same snapshot.
			if(null == availableRoleItems) {
				availableRoleItems = TableRoles.this.getAvailableRoleItems(this);
			}
			RoleInterface[] roles = getRoles();      

			int numroles = roles.length;
			
			// data items directly in the business model
			List lastObjectsAdded = _businessModel.getObjects(false,
							  (dataItemClass == null ? (dataItemClass = loadClass("com.ralnoro.iquery.metadata.business.DataItem")) : dataItemClass));
			// all data items of the business model
			List allObjects = _businessModel.getObjects(true, 
								    (dataItemClass == null ? (dataItemClass = loadClass("com.ralnoro.iquery.metadata.business.DataItem")) : dataItemClass));
			
			// check whether item is available for this role
			boolean inAvailableItems = false;
			if (availableRoleItems.contains(item)) {
				inAvailableItems = true;
			}
		
			if ( inAvailableItems ) {
	
				try {
					// Reduces to: the item sits directly in the business model, is not yet in this
					// role, and is in the full item list. Such an item is added as is; any other
					// available item gets a new reference.
					if (lastObjectsAdded.contains(item) && 
							( !lastObjectsAdded.contains(item) || 
								 (!_roleItems.contains(item) 
										&& allObjects.contains(item)))) {
						// item already in the model and not yet in this role; add it directly
						if (lastObjectsAdded.contains(item))
						{
						   _roleItems.add(item);
						}
					}
					else {
						DataItemReference ref = null;
						ref = _businessModel.newDataItemReference((DataItem)item);
						dataItemRefList.add(ref);
						_roleItems.add(ref); // add reference to this role
						// The reference is tracked in three places: this role's reference list,
						// its items, and the business model. removeRoleItem and cleanUp rely on
						// the reference list to undo the model change.
						_businessModel.addBusinessItem(ref);                              
							
						// add the newly added item to the map of data items
						_dataItemMap.put(ref.getID(), ref);
					}
				} catch (MetadataNotChangeableException e) {
					log.error(e.getMessage(), e);
				} catch (MetadataException e) {
					log.error(e.getMessage(), e);
				}
						
        
			} else {
				// This role is not valid for the current item; the role and items don't match
				throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "itemNotAvailable.txt",_locale));
			
			}
		}
        
 		/** getItemFromDataItemReferenceList
         *
		 * Returns the reference item if its base item matches a reference
		 * in the list.  Otherwise return the item passed in.
         */
        private DataItem getItemFromDataItemReferenceList(DataItemReference item, List reflist) {
        	DataItem baseitem = item.getBaseDataItem();

			int numrefs = reflist.size();
			DataItemReference ref = null;
			
	    for (int i = 0; i < numrefs; i++) {
			Object myitem = reflist.get(i);
			if (myitem instanceof DataItemReference) {
				// ref is set to the item passed in, not to the list entry, so the comparison below
				// always matches and the item itself is returned whenever the list holds any
				// reference.
				ref = item;
				DataItem baseitemtoref = ref.getBaseDataItem();
				if (baseitem == baseitemtoref) {
					return ref;
				}
			}
	    }

			return item;   // return item if no reference.
        }

		/** getItemFromDataItemReferenceList
         *
		 * Returns the reference in the list whose base item is the
		 * item passed in.  If there is none, return null.
         */
        private DataItem getItemFromDataItemReferenceList(DataItem item, List reflist) {
			int numrefs = reflist.size();
			DataItemReference ref = null;
			DataItem baseitemtoref = null;

	    for (int i = 0; i < numrefs; i++) {
			Object myitem = reflist.get(i);
			if (myitem instanceof DataItemReference) {
				ref = (DataItemReference)reflist.get(i);
				baseitemtoref = ref.getBaseDataItem();
				// Base items are matched by identity, not equals.
				if (item == baseitemtoref) {
					return ref;
				}
			}
	    }
			return null;   
        }

		/**
		 * addRoleItems
		 *
		 * @return the items that could not be added, or null if all were added
		 */
		 public List addRoleItems(List items) {
			int count = 0;
			List availableRoleItems = TableRoles.this.getAvailableRoleItems(this);
			ArrayList itemsNotAdded = new ArrayList();
			
			count = items.size();
			for (int i = 0; i < count; i++) {
				try {
					addRoleItem(items.get(i),availableRoleItems);
				}
				catch (Exception e){    // Unable to add the item
					itemsNotAdded.add(items.get(i));
				}
				
			}
			if (itemsNotAdded.size()==0){
				// A null result means every item was added; callers must check for null before
				// using the list.
				return null;
			}
			else{
				return itemsNotAdded;
			}	   	
		}
		
        
        /* (non-Javadoc)
         * @see com.ralnoro.util.RoleInterface#removeRoleItem
         */
        public void removeRoleItem(Object item) {
				List refList = getDataItemReferenceList();
				DataItemReference ref = null;
				DataItem baseDataItem = null;
						
				// When given a base item rather than one of this role's references, the first
				// reference built on it is removed from the model and the list; ref then names it
				// so it can be taken out of the role below.
				if (!refList.contains(item)){
				 	// remove the reference whose base item is the passed in item
				 	for (int i =0; i < refList.size(); i++){
					 	ref = (DataItemReference)refList.get(i);
						baseDataItem = ref.getBaseDataItem();
						if (baseDataItem == item) {
						    try {
							_businessModel.removeBusinessItem(ref);
						    } catch (MetadataException e) {
							    log.error(e.getMessage(), e);
						    }
							refList.remove(ref);
							break;
					 	}
						// ref is reset on each miss so that, when nothing matches, the role-item
						// removal below does not remove the last reference it looked at.
						ref = null;
					}
				}
				else{
     			   try {
         				_businessModel.removeBusinessItem((DataItem)item);
     			   } catch (MetadataException e) {
         			   log.error(e.getMessage(), e);
     			   }
					refList.remove(item);
				}
							
	    // remove the item if it is in this role
	    if (_roleItems.contains(item)) {
				_roleItems.remove(item);
			}
			else {
				if (_roleItems.contains(ref)) {
					_roleItems.remove(ref);
				}
			}

			// The id map is rebuilt so removed references no longer resolve to items.
			mapDataSource();
        }

        /* (non-Javadoc)
         * @see com.ralnoro.util.RoleInterface#removeAllRoleItems
         */
        public void removeAllRoleItems() {
	    // Only the item list is cleared; references stay in the business model and in the
	    // reference list.
	    _roleItems.clear();
        }
        
        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        public String toString() {
	    return " name= " + getRoleName() +
		" label= " + getRoleLabel() + 
		" description= " + getRoleDescription() + 
		" minRoleItemCount= " + getMinRoleItemCount() + 
		" maxRoleItemCount= " + getMaxRoleItemCount() + 
		" has " + getRoleItems().size() + " role items";
        }
    }	
}
