package com.ralnoro.dataselectors.dataitems;

import com.ralnoro.dataselectors.SelectorCommitInterface;
import com.ralnoro.dataselectors.SelectorProcessInterface;
import com.ralnoro.swing.visuals.dataselectors.dataitems.DisabledNode;
import com.ralnoro.util.RoleInterface;
import com.ralnoro.util.log.LoggerRepository;
import com.ralnoro.util.transforms.StringArrayToVectorTransform;
import com.ralnoro.util.transforms.TransformException;
import com.ralnoro.util.transforms.TransformInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * An abstract class implementing DataItemSelectorInterface. This class defines
 * basic behaviors and common methods for concrete DataItemSelector models. <br>
 * Concrete models can extend this base class and provide implementations for
 * specific data-sources.
 */
public abstract class BaseDataItemSelectorModel 
	implements DataItemSelectorInterface, SelectorProcessInterface, SelectorCommitInterface { 

    protected ArrayList _rolesList;
    protected Map _dataItemMap = new HashMap();
    protected Locale _locale;
    protected String queryType;
    protected List originalItemList;
    protected String action, data, positionToMoveTo, role; 
    protected String[] selectedItems, unselectedItems;
        
    public static final String RB_KEY = "BaseDataItemSelectorModel.";
    public static final String SHOW_MODE = "SHOW";
    public static final String PROCESS_MODE = "PROCESS";
    public static final String CANCEL_MODE = "CANCEL";
    public static final String COMMIT_MODE = "COMMIT";
    public static final String UPDATE_ITEMS = "updateitems";
    public static final String SORT_ITEMS = "sortitems";
    public static final String MOVE_ITEMS = "moveitems";
    public static final String CHANGE_ROLE = "changerole";
    public static final String MOVE_ITEM_UP = "moveitemup";
    public static final String MOVE_ITEM_DOWN = "moveitemdown";
    public static final String MOVE_ITEM_TO_POSITION = "moveitemtoposition";
    public static final String CHANGE_QUERY_TYPE = "changequerytype";
    public static final String COMMIT = "commit";


    // begin implementation for SelectorProcessInterface
    public void setAction(String actionstr)
    {
    	action = actionstr;
    }

    public String getAction()
    {
    	return action;
    }
    
    public void setData(String datastr)
    {
    	data =datastr;
    }
    
    public String getData()
    {
    	return data;
    }
    
    public void setPositionToMoveTo(String datastr)
    {
    	positionToMoveTo = datastr;
    }
    
    public String getPositionToMoveTo()
    {
    	return positionToMoveTo;
    }
    
    public void setRole(String role)
    {
    	this.role = role;
    }
    
    public String getRole()
    {
    	return role;
    }
    
    public void setSelectedItems(String[] items)
    {
   	 selectedItems = items;
    }

    public String[] getSelectedItems()
    {
   	 return selectedItems;
    }

    public void setUnselectedItems(String[] items)
    {
   	 unselectedItems = items;
    }

    public String[] getUnselectedItems()
    {
   	 return unselectedItems;
    }
    // end implementation for SelectorProcessInterface

    public RoleInterface[] getRoles() {
	// Lazily creates an empty roles list, so with no roles this returns an empty array rather than
	// null.
	if (_rolesList == null) {
	    _rolesList = new ArrayList();
	}
	return (RoleInterface[]) _rolesList.toArray(new RoleInterface[0]);
    }

    public abstract List getRoleItems();

    public TreeModel getAvailableTreeModel(TransformInterface transform,
	    String selectedRole) {
	RoleInterface[] rolesUsed = getRoles();
	List availableItems = null;
	List allItems;

	allItems = getRoleItems();
	allItems = removeNotUsableItems(allItems);
	allItems = removeDuplicateItems(allItems);
	// The original item id list is recorded only once, on the first call, and later calls leave it
	// unchanged.
	if (originalItemList == null) {
	    setOriginalItemList(allItems);
	}

	if (selectedRole != null) {
	    int count = rolesUsed.length;
	    for (int i = 0; i < count; i++) {
		// A role matches on either its name or its label, ignoring case; if none matches,
		// availableItems stays null.
		if (rolesUsed[i].getRoleName().equalsIgnoreCase(selectedRole) || rolesUsed[i].getRoleLabel().equalsIgnoreCase(selectedRole)) {
		    availableItems = rolesUsed[i].getAvailableRoleItems();
		    break;
		}
	    }
	} else {
	    // With no role named, the first role is used; with no roles at all, this throws
	    // ArrayIndexOutOfBoundsException.
	    availableItems = rolesUsed[0].getAvailableRoleItems();
	}

	String querytype = getQueryType( );
	if (querytype != null && querytype.equalsIgnoreCase("detail")) {
	    availableItems = removeItemsNotSupportingDetail(availableItems);
	}

	return getAvailableTreeModel(allItems, availableItems, transform);
    }

    public List getAvailableEnabledNodeIds(String selectedRole) {
	RoleInterface[] rolesUsed = getRoles();
	List availableItems = null;
	List allRolesAvailableItems = new ArrayList();

	int count = rolesUsed.length;
	for (int i = 0; i < count; i++) {
	    availableItems = rolesUsed[i].getAvailableRoleItems();
	    // Each role's available items are merged, so an item available to several roles appears
	    // once per role until removeDuplicateItems filters it.
	    allRolesAvailableItems.addAll(availableItems);
	}

	allRolesAvailableItems = removeDuplicateItems(allRolesAvailableItems);
	String queryType = getQueryType( );
	if (queryType != null && queryType.equalsIgnoreCase("detail")) {
	    allRolesAvailableItems = removeItemsNotSupportingDetail(allRolesAvailableItems);
	}

	ArrayList availableIds = new ArrayList();
	for (int i = 0; i < allRolesAvailableItems.size(); i++) {
	    availableIds.add(getItemID(allRolesAvailableItems.get(i)));
	}
	return availableIds;
    }

    public List getAllAvailableNodeIds(boolean useOriginalIds) {
	List allItems;

	allItems = getRoleItems();
	allItems = removeNotUsableItems(allItems);

	List allIds = new ArrayList();
	List calcItemRefList = new ArrayList();
	String thisid = null;
	for (int i = 0; i < allItems.size(); i++) {
	    Object thisitem = allItems.get(i);
	    thisid = getItemID(thisitem);
	    if (useOriginalIds) {
		thisid = getIdFromDataItemRefList(thisid);
	    }
	    if (isItemAReference(thisitem) && isCalculatedItem(thisitem)) {
		calcItemRefList.add(thisitem);
	    }

	    allIds.add(thisid);
	}

	// After collecting ids, removes the base item id of each calculated reference, so the base
	// item does not appear beside the reference that stands for it.
	for (int j = 0; j < calcItemRefList.size(); j++) {
	    Object baseitem = getBaseItem(calcItemRefList.get(j));
	    thisid = getItemID(baseitem);
	    // List.remove(Object) removes only the first occurrence of the id.
	    if (allIds.contains(thisid)) {
		allIds.remove(thisid);
	    }
	}

	return allIds;
    }

    /**
     * @param selectedRole This string represents the label for the role selected
     * @return List of DataItemTreeNodeInfo nodeinfo 
     * 	Always null in this base class; subclasses may override.
     */
    public List getAvailableItemInfoList(String selectedRole) {
    	
    	return null;
    }

    /**
     * @param selectedRole This string represents the name of the role selected
     * @return List of DataItemTreeNodeInfo nodeinfo 
     * 	Returns a list of DataItemTreeNodeInfo objects for the items of the role
     * whose name matches the specified role.
     */
    public List getSelectedItemInfoList(String selectedRole) {
    	RoleInterface [] rolesUsed = getRoles();
    	List selectedItems = null;
    	
		int count = rolesUsed.length;
		for (int i = 0; i < count; i++) {
			// Only the role name is compared here, not the label; an unmatched name leaves
			// selectedItems null and the loop after it throws NullPointerException.
			if (rolesUsed[i].getRoleName().equalsIgnoreCase(selectedRole)) {
				selectedItems = rolesUsed[i].getRoleItems();
				break;
			}
		}
		ArrayList selectedItemInfo = new ArrayList();
		for (int i=0; i<selectedItems.size(); i++) {
			Object item = selectedItems.get(i); 
			String label = getItemLabel(item);
			DataItemTreeNodeInfo iteminfo = new DataItemTreeNodeInfo(getItemID(item), label, label);
			iteminfo.setEnabled(true);
			iteminfo.setCategory(getItemCategory(item));
			iteminfo.setItemDescription(getItemDescription(item));
			iteminfo.setDefaultImage(getItemDefaultImage(item));
			iteminfo.setDisabledImage(getItemDisabledImage(item));
			
			selectedItemInfo.add(iteminfo);
		}
	
		return selectedItemInfo;
    }
  	
    public javax.swing.tree.TreeModel getSelectedTreeModel(
	    TransformInterface transform, String selectedRole) {
	DataItemTreeNodeInfo rootinfo = new DataItemTreeNodeInfo("selected_rootnode", "selected_rootnode", "selected_rootnode");
	DefaultMutableTreeNode selectedRootNode = new DisabledNode(rootinfo);
	
	if (transform != null) {
	    try {
		selectedRootNode = (DefaultMutableTreeNode) transform
			.transform(selectedRootNode);
	    } catch (TransformException e) {
		LoggerRepository.getLogger(
		        BaseDataItemSelectorModel.class.getName(), null)
		        .error(e.getMessage(), e);
	    }
	}
	RoleInterface[] availableRoles = getRoles();
	int numRoles = availableRoles.length;
	for (int i = 0; i < numRoles; i++) {
	    TreeNode rolenode = getSelectedTreeNode(availableRoles[i],
		    transform, selectedRole);
	    // With more than one role, each role node sits under the root; with a single role, its
	    // children are added to the root directly so no role level appears.
	    if (numRoles > 1) {
		selectedRootNode.add((DefaultMutableTreeNode) rolenode);
	    } else {
		int numberOfChildren = rolenode.getChildCount();
		for (int j = 0; j < numberOfChildren; j++) {
		    selectedRootNode.add((DefaultMutableTreeNode) rolenode.getChildAt(0));
		}
	    }
	}
	return new DefaultTreeModel(selectedRootNode);
    }

    public Map getDataItemMap() {
	return _dataItemMap;
    }

    public void setDataItemMap(Map map) {
	_dataItemMap = map;
    }

    public boolean hasValidRoles() {
	RoleInterface[] roles = getRoles();
	int count = roles.length;
	for (int i = 0; i < count; i++) {
	    List roleItems = roles[i].getRoleItems();
	    int roleMinCount = roles[i].getMinRoleItemCount();
	    int roleMaxCount = roles[i].getMaxRoleItemCount();

	    // An empty role passes only if its minimum is 0; a maximum of 0 means no upper limit, so a
	    // role with 0..0 accepts any count.
	    if (roleItems.size() == 0) {
		if (roleMinCount != 0)
		    return false;
	    } else {
		if (roleItems.size() < roleMinCount)
		    return false;

		// For a role with min 1 and max 3, counts 1 to 3 pass, and 0 or 4 fail.
		if (roleItems.size() > roleMaxCount && roleMaxCount != 0)
		    return false;
	    }
	}

	return true;
    }

    public void cleanUp(String mode) {
	// Subclasses override if necessary
    }

    public void setLocale(Locale locale) {
	_locale = locale;
	RoleInterface[] allRoles = getRoles();
	for (int i = 0; i < allRoles.length; i++) {
	    RoleInterface role = allRoles[i];
	    ((Role) role).setRoleLabel(getRoleLabel(role.getRoleName()));
	}
    }

    public Locale getLocale() {
	return _locale;
    }

    public Object getItemFromItemMap(String itemid) {
	Object itemFromMap = null;
	Map itemmap = getDataItemMap();
	Collection valueSet = itemmap.values();
	Iterator iter = valueSet.iterator();
	while (iter.hasNext()) {
	    Object item = iter.next();
	    Object baseItem = getBaseItem(item);
	    // Only reference items, whose base item differs from themselves, are matched by their base
	    // item's id; if several match, the last one seen in the map wins.
	    if (!baseItem.equals(item)) {
		if (itemid.equals(getItemID(baseItem))) {
		    itemFromMap = item;
		}
	    }
	}

	// Falls back to a direct id lookup when no reference points to that base id.
	if (itemFromMap == null) {
	    itemFromMap = itemmap.get(itemid);
	}

	return itemFromMap;
    }

    public String getBaseItemId(String itemid) {
	Object itemFromMap = null;
	Map itemmap = getDataItemMap();
	Collection valueSet = itemmap.values();
	Iterator iter = valueSet.iterator();
	while (iter.hasNext()) {
	    Object item = iter.next();
	    if (itemid.equals(getItemID(item))) {
		Object baseItem = getBaseItem(item);
		return getItemID(baseItem);
	    }
	}

	return null;
    }

    public boolean isThisItemAReferenceInItemMap(String itemid) {
	Map itemmap = getDataItemMap();
	Collection valueSet = itemmap.values();
	Iterator iter = valueSet.iterator();
	while (iter.hasNext()) {
	    Object item = iter.next();
	    String id = getItemID(item);
	    if (id.equalsIgnoreCase(itemid) && isItemAReference(item)) {
		return true;
	    }
	}
	return false;
    }

    public boolean isThisItemInAvailableList(String itemid, RoleInterface role) {
	List availableItems = role.getAvailableRoleItems();
	Iterator iter = availableItems.iterator();
	while (iter.hasNext()) {
	    if (getItemID(iter.next()).equalsIgnoreCase(itemid)) {
		return true;
	    }
	}
	return false;
    }

    public boolean isThisItemInRoleRefList(String itemid, RoleInterface role) {
	// Requires the inner Role class, like the cast in setLocale.
	List reflist = ((Role) role).getDataItemReferenceList();
	Iterator iter = reflist.iterator();
	while (iter.hasNext()) {
	    if (getItemID(iter.next()).equalsIgnoreCase(itemid)) {
		return true;
	    }
	}
	return false;
    }

    public boolean isCalculatedItemSelected() {
	RoleInterface[] rolesUsed = getRoles();

	int count = rolesUsed.length;
	for (int i = 0; i < count; i++) {
	    List selectedItems = rolesUsed[i].getRoleItems();
	    int count2 = selectedItems.size();
	    for (int j = 0; j < count2; j++) {
		if (isCalculatedItem(selectedItems.get(j))) {
		    return true;
		}
	    }
	}
	return false;
    }

    public boolean queryItemsSupportDetailUsage() {
	RoleInterface[] rolesUsed = getRoles();

	int count = rolesUsed.length;
	for (int i = 0; i < count; i++) {
	    List selectedItems = rolesUsed[i].getRoleItems();
	    int count2 = selectedItems.size();
	    for (int j = 0; j < count2; j++) {
		// Returns false on the first selected item without detail support; with no selected items
		// in any role, returns true.
		if (!isDetailUsageSupported(selectedItems.get(j))) {
		    return false;
		}
	    }
	}
	return true;
    }

    public boolean allQueryItemsAreDetailUsage() {
	RoleInterface[] rolesUsed = getRoles();
	List selectedItems = null;
	boolean returnValue = true;

	int count = rolesUsed.length;
	for (int i = 0; i < count; i++) {
	    selectedItems = rolesUsed[i].getRoleItems();
	    // Any role with no items makes the result false at once.
	    if (selectedItems.size() == 0) {
		return false;
	    }

	    if (selectedItems.size() == 0) {
		returnValue = false;
	    }

	    int count2 = selectedItems.size();
	    for (int j = 0; j < count2; j++) {
		if (!isItemUsageDetail(selectedItems.get(j))) {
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

    public void setSelectedItemsQueryType(String queryType) {
	RoleInterface[] rolesUsed = getRoles();

	int count = rolesUsed.length;
	for (int i = 0; i < count; i++) {
	    RoleInterface thisrole = rolesUsed[i];
	    List selecteditems = thisrole.getRoleItems();

	    int count2 = selecteditems.size();
	    for (int j = 0; j < count2; j++) {
		Object item = selecteditems.get(j);
		// Only items that support the given query type have their usage changed; others keep their
		// current usage.
		if (isItemActionSupported(item, queryType)) {
		    setItemUsage(item, queryType);
		}
	    }
	}

    }

    public void setQueryType(String queryType) {
	this.queryType = queryType;
    }

    public String getQueryType() {
	return queryType;
    }

    /**
     * @return boolean 
     * 	true if moving the item up in the selected items list results in
     * allowable item ordering; false otherwise. Also, returns false if no items 
     * are selected. Additional Role rules should be added in subclasses.
     */
    public boolean isItemMoveUpValid() {
    	String [] highlightedItems = getSelectedItems();
    	// A null selection throws NullPointerException here rather than returning false.
    	if (highlightedItems.length == 0) {
    		return false;
    	}
    	for (int i=0; i<highlightedItems.length; i++) {
    		Object item = getItemFromItemMap(highlightedItems[i]);
    		// getItemFromItemMap returns null for an unknown id, and that null is then in no role,
    		// so it does not block the move.
    		if (isItemFirstInRole(item)) {
    			return false;
    		}
    	}
    	return true;
    }
    
    /**
     * @return boolean 
     * 	true if moving the item down in the selected items list results in
     * allowable item ordering; false otherwise. Also, returns false if no items 
     * are selected. Additional Role rules should be added in subclasses.
     */
    public boolean isItemMoveDownValid() {
    	String [] highlightedItems = getSelectedItems();
    	if (highlightedItems.length == 0) {
    		return false;
    	}
    	for (int i=0; i<highlightedItems.length; i++) {
    		Object item = getItemFromItemMap(highlightedItems[i]);
    		if (isItemLastInRole(item)) {
    			return false;
    		}
    	}
    	return true;
    }

    /**
     * @return String statusMessage 
     * 	a status message describing any anomaly with the state of the model. Currently
     * it returns a message if the selected item count is invalid. Other rules need to
     * be handled by subclasses implementing this class.
     */
    public String getStatusMessage() {
    	if (!hasValidRoles()) {
    		return RB.getStringResource(RB_KEY, "invalidRole.txt", _locale);
    	}
    	
    	return null;
    }

    /**
     * @return List
     * 	the list of roles that can be moved to and whose items can be moved. In this 
     * base class, all the roles in the getRoles method are returned. Subclasses should
     * override and return only allowable move-target roles.
     */
    public List getMoveTargetRoles() {
    	return Arrays.asList(getRoles());
    } 
    
    public List getDropTargetRoles() {
    	return getMoveTargetRoles();
    }
    
// Process Mode Methods
    /**
     * process() 
     * <br>In this method the Model processes the action requested by the 
     * Selector UI: items are added to or removed from a role, moved to another
     * role, moved to a position or up/down within their role, or the query
     * type of the selected items is changed.
     * <br>Returns a map holding the action, the data and, for item updates,
     * the affected role.
     */
    public Map process() {
	// The map starts with room for two entries but grows as needed.
	HashMap eventInfo = new HashMap(2);
	String selectorData = getData();
	// The event map always carries the action and data so the UI can tell which request was
	// handled.
	eventInfo.put("action", getAction());
	eventInfo.put("data", selectorData);

	RoleInterface workingRole = null;
	RoleInterface deleteRole = null;
	RoleInterface[] availableRoles = getRoles();
	int numRoles = availableRoles.length;
	int i = 0;

	Map itemmap = getDataItemMap();
	String action = getAction();
	Vector itemVector = null;
	Object obj = null;

	// The item vector is built only for the actions that move or update items; selected items take
	// precedence over unselected items.
	if (action.equalsIgnoreCase(UPDATE_ITEMS)
		|| action.equalsIgnoreCase(MOVE_ITEMS)
		|| action.equalsIgnoreCase(MOVE_ITEM_TO_POSITION)
		|| action.equalsIgnoreCase(MOVE_ITEM_UP)
		|| action.equalsIgnoreCase(MOVE_ITEM_DOWN)) {

	    StringArrayToVectorTransform itemTransform = new StringArrayToVectorTransform();
	    String[] selectedItems = getSelectedItems();
	    String[] unselectedItems = getUnselectedItems();

	    if (selectedItems != null) {
		obj = itemTransform.transform(selectedItems);
	    } else if (unselectedItems != null) {
		obj = itemTransform.transform(unselectedItems);
	    }

	    itemVector = (Vector) obj;
	}

	if (action.equalsIgnoreCase(UPDATE_ITEMS)) {
	    workingRole = getRoleInterface(this.role);
	    eventInfo.put("role", workingRole);

	    // Non-null selected items mean an add to the named role; otherwise the data names the role
	    // whose items are removed.
	    if (this.selectedItems != null) {
		List addItemsList = createAddItemsList(itemVector, itemmap);
		List badItems = workingRole.addRoleItems(addItemsList);

		// A non-null result lists items that could not be added; a null result means every item
		// was added.
		if (badItems != null) {
		    System.out
			    .println("badItems contains " + badItems.size() + " items");
		}
	    } else {
		workingRole = getRoleInterface(selectorData);
		List deleteItemsList = createAddItemsList(itemVector, itemmap);
		int numItems = deleteItemsList.size();

		for (i = 0; i < numItems; i++) {
		    workingRole.removeRoleItem(deleteItemsList.get(i));
		}
	    }
	} else if (action.equalsIgnoreCase(MOVE_ITEMS)) {
        // The data names the target role by its detailed label
        RoleInterface targetRole = null;
		// If several roles share the detailed label, the last one wins; with no match targetRole
		// stays null.
		for (i = 0; i < numRoles; i++) {
            if (availableRoles[i].getRoleDetailedLabel().equalsIgnoreCase(selectorData)) {
                targetRole = availableRoles[i];
            }
        }

        List targetAvailable = null;

        if (this.selectedItems != null) {
            List itemsList = createAddItemsList(itemVector, itemmap);
            moveItemsToRole(itemsList, targetRole);

            // A move to another role can also place the moved items at a given index in that role.
            if (getPositionToMoveTo() != null) {
                // The position must be a decimal integer, or parseInt throws
                // NumberFormatException.
                int position = Integer.parseInt(getPositionToMoveTo());
                moveItemsToPosition(itemsList, position);
            }
        }

	} else if (action.equalsIgnoreCase(MOVE_ITEM_UP)
		|| action.equalsIgnoreCase(MOVE_ITEM_DOWN)) {

	    List itemsList = createAddItemsList(itemVector, itemmap);

	    if (action.equalsIgnoreCase(MOVE_ITEM_UP)) {
                moveItemsUpDown(itemsList, -1);
	    } else if (action.equalsIgnoreCase(MOVE_ITEM_DOWN)) {
                moveItemsUpDown(itemsList, 1);
	    }

	} else if (action.equalsIgnoreCase(MOVE_ITEM_TO_POSITION)) {

	    if (this.selectedItems != null) {
                int position = Integer.parseInt(selectorData);
                List itemsList = createAddItemsList(itemVector, itemmap);
                moveItemsToPosition(itemsList, position);
            }
        } else if (action.equalsIgnoreCase(CHANGE_QUERY_TYPE)) {
	    // The data holds the new query type for the selected items.
	    setSelectedItemsQueryType(this.data);
	}

	return eventInfo;
    }

    public Object getPropertiesBean() {
	return this;
    }

// Commit Mode Methods
    /**
     * commit() 
     * <br>In this method the Model commits the role items to the query.
     * <br>If the resulting query is not valid, the first reason is returned
     * under "data" and the previous result items are restored.
     * Any exception is returned under "EXCEPTION_OCCURRED".
     */
    public Map commit() {
	HashMap eventInfo = new HashMap(2);

	Map oldResultItemsMap = new HashMap();

	try {
	    eventInfo.put("action", COMMIT);
	    RoleInterface[] rolesUsed = getRoles();

	    String qType = getQueryType();
	    if (qType == null) {
		// getQueryType is called again when the first call returns null.
		qType = getQueryType();
	    }

	    // Clear role result items
	    deleteResultItemsFromQuery(rolesUsed, oldResultItemsMap);

	    // Try to add new role result items to the Query
	    try {
		addResultItemsToQuery(rolesUsed, qType);
	    } catch (Exception addEx) {
		deleteResultItemsFromQuery(rolesUsed, null);
		rollBackQuery(oldResultItemsMap);
		throw addEx;
	    }

	    if (!isQueryValid()) {
		// Notify UI & roll back
		List reasonsNotValid = getReasonsQueryNotValid();
		// getReasonsQueryNotValid returns null in this class, so an override must return a list
		// when isQueryValid can return false.
		if (reasonsNotValid.size() > 0)
		    eventInfo.put("data", getReason(reasonsNotValid.get(0)));
		// Removes the new items before restoring the old ones from oldResultItemsMap.
		deleteResultItemsFromQuery(rolesUsed, null);
		rollBackQuery(oldResultItemsMap);
	    } else
		deleteSortCriteriaFromQuery();
	} catch (Exception ex) {
	    // Only the first exception is recorded; the caller checks this key rather than catching.
	    if (eventInfo.get("EXCEPTION_OCCURRED") == null) {
		eventInfo.put("EXCEPTION_OCCURRED", ex);
	    }
	} 

	return eventInfo;
    }

// Protected Methods

    /*
     * Subclasses must override
     */
    protected javax.swing.tree.TreeModel getAvailableTreeModel(List allItems,
	    List availableItems, TransformInterface transform) {
    	return null;
    }

    /*
     * Subclasses must override
     */
    protected TreeNode getSelectedTreeNode(RoleInterface role,
	    TransformInterface transform, String selectedRole) {
    return null;
    }

    /**
     * removeNotUsableItems 
     * <br>If a concrete implementation has data items that it does not
     * want as candidates for roles, it should override this method
     * to filter out those items.
     */
    protected List removeNotUsableItems(List allDataItems) {
	return allDataItems;
    }

    /**
     * removeDuplicateItems 
     * <br>If a concrete implementation has data items that it shows
     * duplicated in the tree, it should override this method
     * to filter out those items.
     */
    protected List removeDuplicateItems(List allItems) {
	return allItems;
    }

    /**
     * removeItemsNotSupportingDetail 
     * <br>If a concrete implementation has data items that have
     * restrictions on Detail usage in queries, it should override this method
     * to filter out those items.
     */
    protected List removeItemsNotSupportingDetail(List items) {
    	return items;
    }

    protected void setOriginalItemList(List allItems) {
	originalItemList = new ArrayList();
	String thisid = null;

	for (int i = 0; i < allItems.size(); i++) {
	    originalItemList.add(getItemID(allItems.get(i)));
	}

    }

    /**
     * addItemToRole 
     * This method adds an item to the specified Role.
     * This is a protected method used by the RoleInterface implementation
     * (class Role) to add a role item. The default implementation 
     * simply adds the item to the role list and adds the item to the
     * internal map. Concrete subclasses should implement this method 
     * if they have some pre-addition processing to do.
     */
    protected void addItemToRole(Object item, RoleInterface role,
	    List roleList, Map itemMap) {
	roleList.add(item);
	// The item map is keyed by getItemID, so two items with the same id keep only the later one.
	itemMap.put(getItemID(item), item);
    }

    /**
     * removeItemFromRole 
     * This method removes an item from the specified Role.
     * This is a protected method used by the RoleInterface implementation
     * (class Role) to remove a role item. The default implementation 
     * simply removes the item from the role list. Concrete subclasses 
     * should implement this method if they have some pre-removal processing
     * to do.
     */
    protected void removeItemFromRole(Object item, List roleList, List refList) {
    	roleList.remove(item);
    }

    protected String getRoleLabel(String role) {
	return role;
    }

    protected String getRoleDetailedLabel(String role) {
    	return role;
        }
    protected List getAvailableRoleItems(RoleInterface role) {
	List allAvailableRoleItems = getRoleItems();
	List currentRoleItems = role.getRoleItems();

	// A role already at its non-zero maximum offers nothing further; a maximum of 0 means no
	// limit.
	if (role.getMaxRoleItemCount() != 0
		&& currentRoleItems.size() == role.getMaxRoleItemCount()) {
	    // Clears the list returned by getRoleItems(), so that method must return a fresh list each
	    // time.
	    allAvailableRoleItems.clear();
	    return allAvailableRoleItems;
	}

	RoleInterface[] roles = getRoles();
	// With several roles, an item held by any role, including this one, is removed from the
	// available list so each item belongs to only one role; with one role the full list is
	// returned.
	if (roles.length > 1) {
	    int count = roles.length;
	    for (int i = 0; i < count; i++) {
		List roleItems = roles[i].getRoleItems();
		int count2 = roleItems.size();
		for (int j = 0; j < count2; j++) {
		    if (allAvailableRoleItems.contains(roleItems.get(j))) {
			allAvailableRoleItems.remove(roleItems.get(j));
		    }
		}
	    }
	}

	return allAvailableRoleItems;
    }

// Item Methods to be overridden by subclasses
    /**
     * getItemID returns a String identifying the concrete data item.
     */
    protected String getItemID(Object item) {
	return null;
    }

    /**
     * getItemLabel returns a String containing a consumable data item
     * label. Concrete subclasses should override to return a valid value.
     */
    protected String getItemLabel(Object item) {
	return null;
    }

    /**
     * getItemDescription returns a String containing a descriptive string
     * that provides additional meaning of the concrete item.  
     * Concrete subclasses should override to return a valid value.
     */
    protected String getItemDescription(Object item) {
	return null;
    }

    /**
     * getItemCategory returns a String identifying the category (or namespace)
     * of the concrete data item.
     * <br>If an implementing class does not want to categorize/namespace its
     * list of available items, it should simply return an empty string.
     */
    protected String getItemCategory(Object item) {
	return null;
    }

    /**
     * getItemDefaultImage returns a String identifying the default icon
     * of the concrete data item. 
     * <br>If an implementing class does not want a specific item to show a custom
     * icon, it should simply return an empty string.
     */
    protected String getItemDefaultImage(Object item) {
	return null;
    }

    /**
     * getItemDisabledImage returns a String identifying the disabled icon
     * of the concrete data item. 
     * <br>If an implementing class does not want a specific item to show a custom
     * disabled icon, it should simply return an empty string.
     */
    protected String getItemDisabledImage(Object item) {
	return null;
    }

    /*
     * If your implementation does not support calculated items,
     * simply return false
     */
    protected boolean isCalculatedItem(Object item) {
	return false;
    }

    /**
     * Subclasses override this method to tell whether the item can be
     * used in a detail query. It is called by queryItemsSupportDetailUsage()
     * for every selected item.
     */
    protected boolean isDetailUsageSupported(Object item) {
	return false;
    }

    /**
     * Subclasses override this method to do an additional test.
     * isItemUsageDetail is only called if there are some selected items.
     * <br>return true: if specified item usage is "Detail."
     * <br>return false: otherwise
     */
    protected boolean isItemUsageDetail(Object item) {
	return false;
    }

    protected boolean isItemActionSupported(Object item, String queryType) {
	return false;
    }

    protected void setItemUsage(Object item, String queryType) {
    }

    protected boolean isItemAReference(Object item) {
	return false;
    }

    protected String getIdFromDataItemRefList(String itemid) {
	RoleInterface[] rolesUsed = getRoles();
	List roleDataItemRefList = null;

	int count = rolesUsed.length;
	for (int i = 0; i < count; i++) {
	    roleDataItemRefList = ((Role) rolesUsed[i]).getDataItemReferenceList();
	    Iterator iter = roleDataItemRefList.iterator();
	    String refid = null;
	    while (iter.hasNext()) {
		Object ref = iter.next();
		refid = getItemID(ref);
		// Refers to the first matching reference in any role and returns its base item id;
		// unmatched ids are returned unchanged.
		if (refid.equals(itemid)) {
		    Object baseitem = getBaseItem(ref);
		    return getItemID(baseitem);
		}
	    }
	}

	return itemid;
    }

    protected Object getBaseItem(Object item) {
	return item;
    }

    /**
     * Rebuilds the dataItemMap, which maps data item ids to the
     * role items; the base items of references are mapped as well.
     */
    public void mapDataSource() {
	if (_dataItemMap == null)
	    _dataItemMap = new HashMap();
	else
	    _dataItemMap.clear();

	List allItems = getRoleItems();
	Iterator iter = allItems.iterator();
	while (iter.hasNext()) {
	    Object item = iter.next();
	    _dataItemMap.put(getItemID(item), item);
	    Object baseItem = getBaseItem(item);
	    // Also maps the base item under its own id, so getItemFromItemMap can find either the
	    // reference or the base item.
	    if (!baseItem.equals(item)) {
		_dataItemMap.put(getItemID(baseItem), baseItem);
	    }
	}

    }

    public String getReason(Object reason) {
    	return null;
       }

    protected class Role implements RoleInterface {
	private String _name;
	private String _label;
	private String _detailedLabel;
	private String _description;
	private int _minCount;
	private int _maxCount;
	private ArrayList _roleItems;
	private List dataItemRefList;
	private String iconOpened;
	private String iconClosed;
	private String iconDisabled;

	public Role(String name, String label, String description,
		int minCount, int maxCount) throws IllegalArgumentException {
	    if (name == null) {
		// Name and label are required, and description defaults to the label; a count of 0 for max
		// means no limit.
		throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "nullRoleName.txt",
			_locale));
	    }
	    _name = name;

	    if (label == null) {
		throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "nullRoleLabel.txt",
			_locale));
	    }
	    _label = label;

	    if (description == null) {
		_description = _label;
	    } else {
		_description = description;
	    }

	    if (minCount < 0) {
		throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "negativeMinimumCount.txt",
			_locale));
	    }
	    _minCount = minCount;

	    if (maxCount < 0) {
		throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "negativeMaximumCount.txt",
			_locale));
	    }
	    _maxCount = maxCount;

	    _roleItems = new ArrayList();
	    dataItemRefList = new ArrayList();

	    iconOpened = null;
	    iconClosed = null;
	    iconDisabled = null;        
    }

	public List getDataItemReferenceList() {
	    return dataItemRefList;
	}

	// Role Interface Implementation Follows

	public String getRoleName() {
	    return _name;
	}

	public String getRoleLabel() {
	return _label;
        }

	public void setRoleLabel(String label) {
	    _label = label;
	}

        public String getRoleDetailedLabel() {
	return _detailedLabel;
	}

	    public void setRoleDetailedLabel(String detailedLabel) {
	        _detailedLabel = detailedLabel;
	    }

	public String getRoleDescription() {
	    return _description;
	}

	public int getMinRoleItemCount() {
	    return _minCount;
	}

	public int getMaxRoleItemCount() {
	    return _maxCount;
	}

	public String getRoleOpenedIcon( ) {
	    return iconOpened;
	}

	public void setRoleOpenedIcon(String iconOpened) {
	    this.iconOpened = iconOpened;
	}

	public String getRoleClosedIcon( ) {
	    return iconClosed;
	}

	public void setRoleClosedIcon(String iconClosed) {
	    this.iconClosed = iconClosed;
	}

	public String getRoleDisabledIcon( ) {
	    return iconDisabled;
	}

	public void setRoleDisabledIcon(String iconDisabled) {
	    this.iconDisabled = iconDisabled;
	}

	public List getAvailableRoleItems() {
	    return BaseDataItemSelectorModel.this.getAvailableRoleItems(this);
	}

	public List getRoleItems() {
	    // Returns a copy, so callers that change the list do not change the role; changes must go
	    // through the add, remove and move methods.
	    ArrayList items = new ArrayList();
	    int count = _roleItems.size();

	    for (int i = 0; i < count; i++) {
		items.add(_roleItems.get(i));
	    }
	    return items;
	}

	/**
	 * moveRoleItem - moves specified item 'offset' positions
	 * either forward or backward in role list.
	 * If offset + currentPosition > last position or
	 * < 0; or if item not found in list, no change is made.
	 */
	public void moveRoleItem(Object item, int offset) {
	    int currentItemIndex = _roleItems.indexOf(item);
	    if (currentItemIndex < 0)
		return;
	    if (offset == 0)
		return;

	    int moveindex = currentItemIndex + offset;
	    // Out-of-range targets are ignored rather than clamped, so an item at index 0 given offset
	    // -1 stays where it is.
	    if (moveindex < 0)
		return;
	    if (moveindex >= _roleItems.size())
		return;

	    int absoluteOffset = Math.abs(offset);
	    int direction = (offset < 0) ? -1 : 1;
	    // Swaps one step at a time so every item between the old and new index shifts by one;
	    // moving item from index 4 with offset -2 swaps 4 with 3, then 3 with 2.
	    for (int shifter = 1; shifter <= absoluteOffset; shifter++) {
		// indexOf is re-evaluated on each swap because the item's index changes after every step.
		Collections.swap(_roleItems, _roleItems.indexOf(item),
			_roleItems.indexOf(item) + direction);
	    }
	}

	public void addRoleItem(Object item) {
	    // Use getter method for availableRoleItems
	    // as sub-class may have more limiting rules
	    addRoleItem(item, null);
	}

	public void addRoleItem(Object item, List availableRoleItems) {
	    if (availableRoleItems == null) {
		// Use getter method for availableRoleItems
		// as sub-class may have more limiting rules
		availableRoleItems = BaseDataItemSelectorModel.this.getAvailableRoleItems(this);
	    }
	    // Items outside the available list are rejected with IllegalArgumentException and not
	    // added.
	    if (availableRoleItems.contains(item)) {
		BaseDataItemSelectorModel.this.addItemToRole(item, this,
			_roleItems, _dataItemMap);
	    } else {
		throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "itemNotAvailable.txt", _locale));
	    }
	}

	public List addRoleItems(List items) {
	    // Use getter method for availableRoleItems
	    // as sub-class may have more limiting rules
	    List availableRoleItems = BaseDataItemSelectorModel.this.getAvailableRoleItems(this);
	    ArrayList itemsNotAdded = new ArrayList();
	    int count = items.size();

	    for (int i = 0; i < count; i++) {
		try {
		    addRoleItem(items.get(i), availableRoleItems);
		} catch (Exception e) {
		    itemsNotAdded.add(items.get(i));
		}
	    }

	    // Returns null, not an empty list, when every item was added.
	    if (itemsNotAdded.size() == 0) {
		return null;
	    } else {
		return itemsNotAdded;
	    }

	}

	public void removeRoleItem(Object item) {
	    BaseDataItemSelectorModel.this.removeItemFromRole(item, _roleItems,
		    getDataItemReferenceList());
	    // Rebuilds the whole item map after each removal, so map entries for removed items
	    // disappear.
	    BaseDataItemSelectorModel.this.mapDataSource();
	}

	public void removeAllRoleItems() {
	    _roleItems.clear();
	}

	public String toString() {
	    StringBuffer sb = new StringBuffer();

	    sb.append(" name= ").append(getRoleName());
	    sb.append(" label= ").append(getRoleLabel());
	    sb.append(" description= ").append(getRoleDescription());
	    sb.append(" minRoleItemCount= ").append(getMinRoleItemCount());
	    sb.append(" maxRoleItemCount= ").append(getMaxRoleItemCount());
	    sb.append(" has ").append(getRoleItems().size()).append(
		    " role items");

	    return sb.toString();
	}
    }

    // Query Processing no-op default methods

    protected void addResultItemsToQuery(RoleInterface[] rolesUsed,
	    String queryType) throws Exception {
	// to be implemented by subclass
    }

    public void deleteResultItemsFromQuery(RoleInterface[] rolesUsed,
	    Map oldResultItemsMap) {
	// to be implemented by subclass
    }

    protected boolean isQueryActionSupported() {
	// to be implemented by subclass
	return false;
    }

    protected boolean isMeasure(Object object) {
	// to be implemented by subclass
	return false;
    }

    protected Object getItemFromReference(Object object) {
	// to be implemented by subclass
	return null;
    }

    protected List createAddItemsList(Vector itemVector, Map itemmap) {
	// to be implemented by subclass
	return null;
    }

    public boolean isQueryValid() {
	return true;
    }

    public List getReasonsQueryNotValid() {
	// to be implemented by subclass
	return null;
    }

    public void rollBackQuery(Map itemMap) {
	// to be implemented by subclass
    }

    public void deleteSortCriteriaFromQuery() {
	// to be implemented by subclass
    }

    /**
     * getItemPositionInRole 
     * returns the relative position of the item in the given role
     * zero-based. If the item is not in any role, -1 is returned.
     */
    protected int getItemPositionInRole(Object item) {
	RoleInterface role = findRoleForItem(item);

	if (role == null)
	    return -1;

	List roleItems = role.getRoleItems();
	if (roleItems == null)
	    return -1;

	for (int i = 0; i < roleItems.size(); i++) {
	    if (item.equals(roleItems.get(i))) {
		return i;
	    }
	}

	return -1;
    }

    /**
     * getItemInRolePosition 
     * returns the item at the given zero-based position in the given role.
     * @return Object the item at position pos in the given role
     *		null if the role has no items or no item at that position
     */
    protected Object getItemInRolePosition(RoleInterface role, int pos) {
	List roleItems = role.getRoleItems();
	if (roleItems == null) {
	    return null;
	} else if (pos >= roleItems.size()) {
	    return null;
	}
	return roleItems.get(pos);
    }

    protected boolean isItemFirstInRole(Object item) {
	// Returns false for an item in no role, since the position is then -1.
	return (getItemPositionInRole(item) == 0) ? true : false;
    }

    protected boolean isItemLastInRole(Object item) {
		RoleInterface role = findRoleForItem(item);
		
		if (role == null) {
		    return false;
		}
	
	    	List roleItems = role.getRoleItems();
	
		if (roleItems == null) {
		    return false;
		}
	
		// An item in no role is never treated as last because findRoleForItem returns null first.
		if (getItemPositionInRole(item) == roleItems.size() - 1) {
		    return true;
		}
	
		return false;
    }

    /*
     * moveItemsToRole
     * <br>moves each item in 'items' to 'targetRole'.
     * <br>Assumes that 'items' is ordered and that 
     * all will be targeted to a single Role.
     */
    protected void moveItemsToRole(List items, RoleInterface targetRole) {
	int numItems = items.size();

	for (int i = 0; i < numItems; i++) {
	    Object thisitem = items.get(i);
	    RoleInterface currentRole = findRoleForItem(thisitem);
	    int oldPosition = getItemPositionInRole(thisitem);
	    currentRole.removeRoleItem(thisitem);
	    try {
		targetRole.addRoleItem(thisitem);
	    } catch (RuntimeException e) {
		currentRole.addRoleItem(thisitem, Collections.singletonList(thisitem));
		currentRole.moveRoleItem(thisitem, oldPosition - getItemPositionInRole(thisitem));
		throw e;
	    }
	}
    }

    /*
     * adjustMoveToPosition
     * <br>assesses 'items' and 'positionIndex' and returns
     * the appropriate integer index of zero-based 'position'
     * for a group of consecutive items moving up, within its role.
     * <br>Assumes that 'items' is ordered and that 
     * all will be targeted to a single Role.
     */
    protected int adjustMoveToPosition(List items, int positionIndex) {
	// Counts role items that come before positionIndex and are not being moved; role [A,B,C,D]
	// moving [B] to index 3 returns 2, the index in the list left after removing B.
	int adjustedPosition = 0;
	// A null first item leaves currentRole null, and the next line then throws
	// NullPointerException.
	RoleInterface currentRole =
	    items.get(0) == null ? null : findRoleForItem(items.get(0));
	List roleItems = currentRole.getRoleItems(); 
	for (Iterator iterator = roleItems.iterator(); iterator.hasNext();) {
	    Object dataItem = iterator.next();
	    if (getItemPositionInRole(dataItem) == positionIndex) {
		return adjustedPosition;
	    } else if (!items.contains(dataItem)) {
		adjustedPosition++;
	    }
	}
	return adjustedPosition;
    }
    
    /*
     * moveItemsToPosition
     * <br>moves each item in 'items' to 'position' index position 
     * in its current Role.
     * <br>Assumes that 'items' is ordered and that 
     * all will be targeted to a single Role.
     */
    protected void moveItemsToPosition(List items, int positionIndex) {
	List sortedItems = sortItemListByRolePosition(items);
	RoleInterface currentRole =
	    sortedItems.get(0) == null ? null : findRoleForItem(sortedItems.get(0));
	int adjustedMoveToPosition = adjustMoveToPosition(sortedItems, positionIndex);
	// create a temp list from current role's items and remove sortedItems list
	// then add itemList to the correct position.
	List tempRoleItems = currentRole.getRoleItems();
	for (Iterator iter = sortedItems.iterator(); iter.hasNext();) {
	    tempRoleItems.remove(iter.next());
	}
	// Inserts the caller's items list, not sortedItems, so the moved block keeps the order the
	// caller gave.
	tempRoleItems.addAll(adjustedMoveToPosition, items);
	// remove items from current role and re-add all items from tempRoleItems list.
	currentRole.removeAllRoleItems();
	// Items rejected by the availability check are dropped from the role here; the returned list
	// of rejected items is not used.
	currentRole.addRoleItems(tempRoleItems);
    }

    /*
     * moveItemsUpDown
     * <br>Assumes that 'items' is ordered and that 
     * all will be targeted to a single Role.
     * 	  If 'offset' is negative, moves each item in 'items',
     * forward from original position in list by 'offset' 
     * in its current Role. Start from first item, down to the end of the list.
     *    If 'offset is positive, moves each item in 'items'
     * backward from original position in list by 'offset'
     * in its current Role. Start from last item, up to the first item in the list.
     */
    protected void moveItemsUpDown(List items, int offset) {
	List sortedItems = sortItemListByRolePosition(items);
	int numItems = sortedItems.size();
	// Moving up walks the sorted items from lowest position and moving down from highest, so an
	// item never swaps with another selected item that has not moved yet; items at 2 and 3 moving
	// down by 1 end up at 3 and 4.
	if (offset < 0) { // moving items up.
	    // first item in sorted list is moved first,
	    // so the sequential ordering is preserved.
	    for (int i = 0; i < numItems; i++) {
		Object thisitem = sortedItems.get(i);
		RoleInterface currentRole = findRoleForItem(thisitem);
		currentRole.moveRoleItem(thisitem, offset);
	    }
	} else { // moving items down
	    // last item in sorted list is moved first,
	    // so the sequential ordering is preserved.
	    for (int i = numItems - 1; i >= 0; i--) {
		Object thisitem = sortedItems.get(i);
		RoleInterface currentRole = findRoleForItem(thisitem);
		currentRole.moveRoleItem(thisitem, offset);
	    }
	}
    }

    /*
     * sortItemListByRolePosition
     * <br>return a list with the items sorted by their relative
     * position in the Role's itemlist (lower positions first)
     */
    protected List sortItemListByRolePosition(List items) {
	int numItems = items.size();
	Map map = new HashMap();
	for (int i = 0; i < numItems; i++) {
	    Object item = items.get(i);
	    int pos = getItemPositionInRole(item);
	    map.put(item, new Integer(pos));
	}
	List sortedItems = new ArrayList();

	int numSortedItems = 0;
	for (int i = 0; i < numItems; i++) {
	    Object item = items.get(i);
	    Integer itemPosInt = (Integer) map.get(item);
	    int itemPos = itemPosInt.intValue();
	    if (numSortedItems != 0) {
		for (int j = 0; j < numSortedItems; j++) {
		    Object sortedItem = sortedItems.get(j);
		    Integer sortedItemPos = (Integer) map.get(sortedItem);
		    // Inserts before the first sorted item whose position is equal or higher, giving an
		    // insertion sort by role position; equal positions, such as -1 for items in no role,
		    // put the later item first.
		    if (itemPos <= sortedItemPos.intValue()) {
			sortedItems.add(j, item);
			numSortedItems++;
			break;
		    }
		}
		// numSortedItems still equals i only when no insert happened in the inner loop, so the
		// item goes to the end.
		if (numSortedItems == i) {
		    sortedItems.add(item);
		    numSortedItems++;
		}
	    } else {
		sortedItems.add(item);
		numSortedItems++;
	    }

	}
	return sortedItems;
    }

    protected RoleInterface findRoleForItem(Object thisitem) {
	RoleInterface[] availableRoles = getRoles();
	int numRoles = availableRoles.length;
	int i = 0;

	for (i = 0; i < numRoles; i++) {
	    RoleInterface thisrole = availableRoles[i];
	    List selectedItems = thisrole.getRoleItems();
	    // Returns the first role holding the item; null when no role does.
	    if (selectedItems.contains(thisitem)) {
		return thisrole;
	    }
	}
	return null;
    }

    private RoleInterface getRoleInterface(String roleString) {
	RoleInterface[] availableRoles = getRoles();
	int numRoles = availableRoles.length;

	for (int i = 0; i < numRoles; i++) {
	    // Matches role name only, ignoring case; null when none matches.
	    if (availableRoles[i].getRoleName().equalsIgnoreCase(roleString)) {
		return availableRoles[i];
	    }
	}
	return null;
    }
}
