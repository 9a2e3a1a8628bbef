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
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.util.RoleInterface;
import com.ralnoro.util.log.LoggerRepository;
import com.ralnoro.util.transforms.TransformInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 *  DataItemSelectorModel (the class that utilizes the iQuery metadata, BusinessModel)
 * <p>
 *  This class serves as a model for the DataItemSelector and 
 *  its controller, DataItemSelectorController.
 * 
 */
public class DataItemSelectorModel extends BaseDataItemSelectorModel
{
	
    private   BusinessQuery    _businessQuery;
    protected BusinessModel    _businessModel;
    protected InformationMap   iMap;
    public static final String RB_KEY = "DataItemSelectorModel.";
    
    /**
     * Default constructor.
     *  
     */
	public DataItemSelectorModel() 
    {
        super();
    }
	
	/**
	 * DataItemSelectorModel constructor that uses the business model
	 * of the given query as the source of the data items.
	 * 
	 * @param businessQuery query whose business model supplies the data items
	 * 
	 */
    public DataItemSelectorModel(BusinessQuery businessQuery)
    {
    	this(businessQuery, null);
    }
    
	/**
	 * DataItemSelectorModel constructor that uses the business model
	 * of the given query as the source of the data items.
	 * 
	 * @param businessQuery query whose business model supplies the data items
	 * @param imap infomap to restrict the hierarchies to, rather than just the businessQuery base model
	 * 
	 */
    public DataItemSelectorModel(BusinessQuery businessQuery, InformationMap imap)
    {
        this._businessQuery = businessQuery;
        // The query is dereferenced before any null check, so a null query fails here and the
        // later null test never sees it.
        this._businessModel = businessQuery.getBusinessModel();
        this.originalItemList = null;
        this.iMap = imap;
        // Runs before iMap is defaulted below, so it sees only the information map passed in,
        // possibly null.
        mapDataSource();
        if (businessQuery != null && iMap == null)
        {
        	// use the information map the query's business model is based on
        	BusinessModel bqmodel = businessQuery.getBusinessModel();
			// Walks down the base models until an information map is reached; a chain with none
			// ends in a null model, which the following instanceof test rejects, leaving iMap
			// null.
			while(bqmodel != null && ! (bqmodel instanceof InformationMap))
				bqmodel = bqmodel.getBaseModel();

			if (bqmodel instanceof InformationMap)
			{
				iMap = (InformationMap) bqmodel;
			}
        }
    }

    /**
     * Returns every usable data item from the business model and its bases; with no business model
     * the list is empty, never null.
     */
    public List getRoleItems()
    {
        ArrayList roleItems = new ArrayList();
        if( _businessModel != null)
        {
            List dataItems = Utils.filterObjects(_businessModel, true, DataItem.class);
            int size = dataItems.size();
            Iterator iter = dataItems.iterator();
            while( iter.hasNext())
            {
                Object dataitem = iter.next();
                
                // Disregard any items should not be used in a query
                if(((DataItem)dataitem).isUsableInQuery())
                    roleItems.add(dataitem);                
            }

            return roleItems;
        }
        else
            return roleItems;
    }

    public RoleInterface[] getRoles()
    {     	
    	// Roles are built once on first use; createRoles is the hook subclasses override to supply
    	// their own roles.
    	if(_rolesList == null)
        {
            createRoles();
        }
        
        return (RoleInterface[])_rolesList.toArray(new Role[0]);
    }

    /**
     * Builds the tree of available items for the named role, matched by name or label, ignoring
     * case.
     */
    public TreeModel getAvailableTreeModel(TransformInterface transform, String selectedRole)
    {
        TreeModel availTreeModel = null;
        RoleInterface[] rolesUsed = getRoles();

        List availableItems = null;

       // get all items for the information map
       List allItems = getRoleItems(); 
       // Filtering and de-duplication both change the list in place, so the saved original list
       // reflects the filtered items.
       allItems = removeNotUsableItems(allItems);
       allItems = removeDuplicateItems(allItems);

       // save off copy of availableItem list, if not set by sub-classes
       if (this.originalItemList == null)
       {
          this.setOriginalItemList(allItems);
       }

       // take the available items of the selected role, or of the first role if none is selected
       if( selectedRole != null ) {
           int count = rolesUsed.length;
           for( int i = 0; i < count; i++) {
               if( rolesUsed[i].getRoleName().equalsIgnoreCase(selectedRole) ||
            	   rolesUsed[i].getRoleLabel().equalsIgnoreCase(selectedRole)) { 
                   availableItems = rolesUsed[i].getAvailableRoleItems();
                   break;
               }
           }
       } else {
           // With no role selected the first role is used; a model whose createRoles adds no roles
           // fails here with an index error.
           availableItems = rolesUsed[0].getAvailableRoleItems();
       }
       
       String querytype = getQueryType();
       // A detail query keeps only items that support detail usage; if no role matched the
       // selected name the list is still null here.
       if (querytype != null && querytype.equalsIgnoreCase("detail")) {
    	   availableItems = removeItemsNotSupportingDetail(availableItems);
       }

       availTreeModel = getAvailableTreeModel(allItems, availableItems, transform);

       return availTreeModel;


    }
    
    /**
     * Removes the data item references held by the roles from the business model.
     */
    public void cleanUp(String mode)
    {
        RoleInterface[] rolesUsed = getRoles();
        int count = rolesUsed.length;
        for( int i = 0; i < count; i++)
        {
            List roleDataItemRefList = ((Role)rolesUsed[i]).getDataItemReferenceList();
            int count2 = roleDataItemRefList.size();
            for( int j = 0; j < count2; j++)
            {
                DataItemReference ref = (DataItemReference)roleDataItemRefList.get(j);
                try
                {
                    this._businessModel.removeBusinessItem(ref);
                }
                catch( MetadataException e)
                {
                    // A failed removal is logged and the loop goes on with the next reference.
                    LoggerRepository.getLogger(DataItemSelectorModel.class.getName(), null).error( e.getMessage(), e);
                }
            }
            roleDataItemRefList = null;
        }
    }


    /**
     * Create the tree model of the available items
     * 
     * @param transform the transform required to render the items
     * @return the tree model of the available items
     */ 
    protected TreeModel getAvailableTreeModel(List allItems, List availableItems, TransformInterface transform)
    {
    	return BusinessModelTreeModelFactory.getTreeModel( allItems, availableItems, transform, false, getLocale(), null, iMap);
    }

    protected TreeNode getSelectedTreeNode(RoleInterface role, TransformInterface transform, String selectedRole )
    {
        return BusinessModelTreeModelFactory.getSelectedModelNode( role.getRoleLabel(), role.getRoleName(), role.getRoleItems(), transform, selectedRole );
    }
    
	/**
	 * Utility method that removes the items not usable in a query from the list and returns it
	 * 
	 */
    protected List removeNotUsableItems(List allDataItems)
	{
		Iterator iter = allDataItems.iterator();
		while (iter.hasNext())
		{
			DataItem item = (DataItem) iter.next();
			if (!item.isUsableInQuery())
				iter.remove();				
				
		}
		
		return allDataItems;
	}
    
    /**
     * Utility method that searches for and removes duplicate items from the List of allItems.
     * A duplicate item is a DataItemReference whose base DataItem was already seen in the list.
     */
	protected List removeDuplicateItems(List allItems)
    {
        // Tracks every base item and every reference already seen, so a reference whose base item
        // came earlier, either itself or through another reference, is dropped. For the list [A,
        // ref(A), ref(B), ref(B)] only the first ref(A) is removed; the references to B share a
        // base only with each other and the second ref(B) is removed.
        List parentItemList = new ArrayList();
        List removeItemList = new ArrayList();
        Iterator iter = allItems.iterator();
        while (iter.hasNext())
        {
            DataItem item = (DataItem) iter.next();
            if(item instanceof DataItemReference)
            {
                DataItem parentitem = ((DataItemReference)item).getBaseDataItem();
                if(parentItemList.contains(parentitem))
                {
                    removeItemList.add(item);
                }
                else
                {
                    parentItemList.add(parentitem);
                }
                parentItemList.add(item);
                continue;
            }
            parentItemList.add(item);
        }

        // remove duplicate items from the list
        Iterator removeIter = removeItemList.iterator();
        while(removeIter.hasNext())
        {
            Object cur = removeIter.next();
            allItems.remove(cur);
        }
        
        return allItems;
    }
    
    protected List removeItemsNotSupportingDetail(List items) {
	  	List detailItemList = new ArrayList();
	  	for (int i = 0; i < items.size(); i++) {
	  		DataItem item = (DataItem)items.get(i);
	  		if (item.isActionSupported(DataItemActionType.USAGE_DETAIL)) {
	  			detailItemList.add(item);
	  		}
	  	}

	  	return detailItemList;
    }
    
    /**
     * Saves the ids of the original item list to 
     * the originalItemList member. This method can be overwritten
     * to save off a particular item list that may be only a subset
     * of the availableItems.
     */    
    protected void setOriginalItemList(List allItems) 
    {
        // Holds ids, not items; an item whose id cannot be read adds a null entry.
        this.originalItemList = new ArrayList();
        String thisid = null;
        for (int i=0; i < allItems.size(); i++) {
        	this.originalItemList.add(getItemID( allItems.get(i)) );
        }
    }
    
    /**
     * Returns the string id of passed in object
     */
    protected String getItemID(Object item)
    {
    	DataItem thisitem = (DataItem) item;
    	try {
			return thisitem.getID();
		} catch (InvalidIDException e) {
			LoggerRepository.getLogger(DataItemSelectorModel.class.getName(), null).error( e.getMessage(), e);
			return null;
		}
    }
    
    /**
     * Returns the display value of passed in object
     */
    protected String getItemLabel(Object item)
    {
    	DataItem thisitem = (DataItem) item;
    	return thisitem.getLabel();
    }

    /**
     * Returns the description of passed in object
     */
    protected String getItemDescription(Object item)
    {
    	DataItem thisitem = (DataItem) item;
    	return thisitem.getDescription();
    }
    
    /**
     * Returns the category of passed in object
     */
    protected String getItemCategory(Object item)
    {
    	DataItem thisitem = (DataItem) item;
    	StructureOfDataItem sodi = thisitem.getStructure();
    	// Hierarchies and dimensions share one category label.
    	if (sodi.equals(StructureOfDataItem.STRUCTURE_HIERARCHY))
            return RB.getStringResource(RB_KEY, "hierarchies.txt", this._locale);
    	else if (sodi.equals(StructureOfDataItem.STRUCTURE_DIMENSION))
            return RB.getStringResource(RB_KEY, "hierarchies.txt", this._locale);
    	else if (sodi.equals(StructureOfDataItem.STRUCTURE_LEVEL))
            return RB.getStringResource(RB_KEY, "levels.txt", this._locale);
    	else if (sodi.equals(StructureOfDataItem.STRUCTURE_MEASURE))
            return RB.getStringResource(RB_KEY, "measures.txt", this._locale);
    	else return null;
    }

	/**
	 * Returns the default image icon for the passed in object
	 */
	protected String getItemDefaultImage(Object item)
	{
		DataItem thisitem = (DataItem) item;
    	StructureOfDataItem sodi = thisitem.getStructure();
    	if (sodi.equals(StructureOfDataItem.STRUCTURE_HIERARCHY))
            return RB.getStringResource(RB_KEY, "hierarchy.icon", this._locale);
    	else if (sodi.equals(StructureOfDataItem.STRUCTURE_DIMENSION))
            return RB.getStringResource(RB_KEY, "dimension.icon", this._locale);
    	else if (sodi.equals(StructureOfDataItem.STRUCTURE_LEVEL))
            return RB.getStringResource(RB_KEY, "level.icon", this._locale);
    	else if (sodi.equals(StructureOfDataItem.STRUCTURE_MEASURE))
            return RB.getStringResource(RB_KEY, "measure.icon", this._locale);
    	else return null;
	}

	/**
	 * Returns the disabled image icon for the passed in object
	 */
	protected String getItemDisabledImage(Object item)
	{
		DataItem thisitem = (DataItem) item;
    	StructureOfDataItem sodi = thisitem.getStructure();
    	if (sodi.equals(StructureOfDataItem.STRUCTURE_HIERARCHY))
            return RB.getStringResource(RB_KEY, "hierarchyDisabled.icon", this._locale);
    	else if (sodi.equals(StructureOfDataItem.STRUCTURE_DIMENSION))
            return RB.getStringResource(RB_KEY, "dimensionDisabled.icon", this._locale);
    	else if (sodi.equals(StructureOfDataItem.STRUCTURE_LEVEL))
            return RB.getStringResource(RB_KEY, "levelDisabled.icon", this._locale);
    	else if (sodi.equals(StructureOfDataItem.STRUCTURE_MEASURE))
            return RB.getStringResource(RB_KEY, "measureDisabled.icon", this._locale);
    	else return null;
	}

	/**
	 * Returns true if passed in object is calculated, false otherwise
	 */
	protected boolean isCalculatedItem(Object item)
	{
		DataItem thisitem = (DataItem) item;
		return thisitem.isCalculatedItem();
	}

	/**
	 * Returns true if passed in object supports a usage of detail
	 */
	protected boolean isDetailUsageSupported(Object item)
	{
		DataItem thisitem = (DataItem) item;
		return thisitem.isActionSupported(DataItemActionType.USAGE_DETAIL);
	}

	/**
	 * Returns true if passed in object has an item usage of detail
	 */
	protected boolean isItemUsageDetail(Object item)
	{
		DataItem thisitem = (DataItem) item;
		return thisitem.getUsage() == DataItemActionType.USAGE_DETAIL;
	}

	/**
	 * Returns true if passed in object supports the specified query type
	 */
	protected boolean isItemActionSupported(Object item, String queryType)
	{
		DataItem thisitem = (DataItem) item;
		// A query type other than group or detail leaves usage null, which is passed on to
		// isActionSupported as is.
		DataItemActionType usage  = null; 
		if (queryType.equalsIgnoreCase("group"))
			usage = DataItemActionType.USAGE_CATEGORY;
		else if (queryType.equalsIgnoreCase("detail"))
			usage = DataItemActionType.USAGE_DETAIL;
		
		return thisitem.isActionSupported(usage);
	}	
	
	/**
	 * 
	 * Given the query type, set the DataItem's seleted item usage. 
	 * 
	 * @param item BusinessItem types selected 
	 * @param queryType Query type selected by the user
	 */
	protected void setItemUsage(Object item, String queryType)
	{
		DataItem thisitem = (DataItem) item;
		// Same mapping as isItemActionSupported; an unknown query type passes null to setUsage.
		DataItemActionType usage = null;
		if (queryType.equalsIgnoreCase("group"))
			usage = DataItemActionType.USAGE_CATEGORY;
		else if (queryType.equalsIgnoreCase("detail"))
			usage = DataItemActionType.USAGE_DETAIL;

		try {
			thisitem.setUsage(usage);
		} catch (MetadataException e) {
    		// A usage the item refuses is reported as an illegal argument with a localized
    		// message; the original exception is not chained.
    		String errmsg = RB.getStringResource(RB_KEY, "itemNotSupportUsage.ex.txt", this._locale);
    		throw new IllegalArgumentException(errmsg);
		}
	}

	/**
	 * Returns the base (non-DataItemReference) data item object
	 */
	protected Object getBaseItem(Object item)
	{
		// Follows chains of references to their end, so a reference to a reference yields the
		// underlying item.
		while (item instanceof DataItemReference)
		{
			item = ((DataItemReference) item).getBaseDataItem();
		}
		
		return item;
	}
	
	protected String getRoleLabel(String role) {
		// Returns null so subclasses fall through to their own role labels.
		return null;
	}
	
	protected boolean isItemAReference(Object item) {
		return (item instanceof DataItemReference);
	}
	
	protected boolean isMeasure(Object item) {
		// DataItem, with Measure usage (item may be a DataItemReference)
		if (!(item instanceof DataItem)) return false;
		DataItem dataItem = (DataItem)item;
		DataItemActionType usage = dataItem.getUsage();
		// A detail-usage reference does not decide the answer itself; its base items are checked
		// until one has another usage or the chain ends.
		while (usage == DataItemActionType.USAGE_DETAIL
				&& dataItem instanceof DataItemReference) {
			dataItem = ((DataItemReference)dataItem).getBaseDataItem();
			usage = dataItem.getUsage();
		}

		return (usage == DataItemActionType.USAGE_AGGREGATE);
	}
	
	/**
	 *  Adds the item to the given role list, creating a DataItemReference
	 *  in the BusinessModel for it where needed.
	 */	
	protected void addItemToRole( Object item, RoleInterface role, List roleList, Map itemMap)
	{
		// The first list holds the model's own items, the second includes those from base models.
		List lastObjectsAdded = this._businessModel.getObjects(false, DataItem.class);
		List allObjects = this._businessModel.getObjects( true, DataItem.class);
		try
        {
            // This reduces to: the item is already in this model and, if it is already in the role
            // list, it is not in the full list either. Only then is it added directly; in every
            // other case a new reference is made.
            if( lastObjectsAdded.contains(item)
                    && (!lastObjectsAdded.contains(item) || !roleList.contains(item) && allObjects.contains(item)))
            {                 
                if(lastObjectsAdded.contains(item))
                    roleList.add(item);
            }
            else
            {
            	// A new reference always points at a base item, never at another reference.
            	if (item instanceof DataItemReference )
            		item = ((DataItemReference) item).getBaseDataItem();
            	
                DataItemReference ref = this._businessModel.newDataItemReference((DataItem)item);
                ((Role)role).getDataItemReferenceList().add(ref);
                roleList.add(ref);
                this._businessModel.addBusinessItem(ref);
                // Registered by its id so the selector can look the new reference up from a
                // selection.
                itemMap.put(ref.getID(), ref);
            }
        }
        catch( MetadataNotChangeableException e)
        {
            LoggerRepository.getLogger(DataItemSelectorModel.class.getName(), null).error( e.getMessage(), e);
        }
        catch( MetadataException e)
        {
            LoggerRepository.getLogger(DataItemSelectorModel.class.getName(), null).error( e.getMessage(), e);
        }    

	}

	/**
	 * 
	 * @param roleList contains the base data items and data item references
	 * @param refList contains just data item references
	 */
     
	protected void removeItemFromRole(Object item, List roleList, List refList)
	{
		DataItemReference ref = null;
        
        // An item not itself in the reference list is treated as a base item, and the first
        // reference to it, matched by identity, is removed instead.
        if(!refList.contains(item))
        {
            for(int i = 0; i < refList.size(); i++)
            {
                ref = (DataItemReference)refList.get(i);                    
                DataItem baseDataItem = ref.getBaseDataItem();
                if(baseDataItem == item)
                {
                    try
                    {
                        this._businessModel.removeBusinessItem(ref);
                    }
                    catch( MetadataException e)
                    {
                        LoggerRepository.getLogger(DataItemSelectorModel.class.getName(), null).error( e.getMessage(), e);
                    }
                    refList.remove(ref);
                    break;
                }
                // Cleared on each miss so that after the loop ref is set only when a reference was
                // actually removed.
                ref = null;
            }
        }
        else
        {
            try
            {
                this._businessModel.removeBusinessItem((DataItem)item);
            }
            catch(MetadataException e)
            {
            	LoggerRepository.getLogger(DataItemSelectorModel.class.getName(), null).error( e.getMessage(), e);
            }
            refList.remove(item);
        }

        // remove the item, or the reference removed for it, from the role list                
        if(roleList.contains(item))
        {
            roleList.remove(item);                
        }
        else if(roleList.contains(ref))
        {
            roleList.remove(ref);
        }
        
	}
    
    protected void createRoles()
	{
        // The base model has no roles; subclasses add them.
        _rolesList = new ArrayList();
	}

    public List getMoveTargetRoles()
    {
        if( getRoleItems() == null)
        {
            return null;
        }
        
        RoleInterface roles[] = getRoles();
        List rolesListFixedSize = Arrays.asList(roles);
        ArrayList rolesList = new ArrayList(rolesListFixedSize);
        final String selectedItems[] = getSelectedItems();
        
        // Determine if all of the selected items are contained in the same role
        RoleInterface currentRole = null;
        // If every selected item is in one role, that role is removed from the targets; items
        // found in no role are skipped.
        for( int i = 0; i < selectedItems.length; i++)
        {
            Object item = getItemFromItemMap( selectedItems[i] );
            if( item != null)
            {
                if( currentRole == null)
                {
                    currentRole = findRoleForItem( item );
                }
                else
                {
                    // already have a role, now compare this role against the first 
                    // selected item's role
                    RoleInterface itemRole = findRoleForItem( item );
                    // An item in no role does not break the match.
                    if( itemRole != null && currentRole.equals(itemRole) == false)
                    {
                        // selected items are in different roles, keep all roles as targets
                        currentRole = null;
                        break;                            
                    }
                }
            }
        }

        if(currentRole != null)
            rolesList.remove(currentRole);         

        return rolesList;
    }
}
