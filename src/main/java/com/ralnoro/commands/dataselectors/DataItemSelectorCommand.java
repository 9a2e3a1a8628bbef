package com.ralnoro.commands.dataselectors;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.actionprovider.CommandSupportedInterface;
import com.ralnoro.dataselectors.DataSelectorInterface;
import com.ralnoro.dataselectors.dataitems.DataItemSelectorInterface;
import com.ralnoro.dataselectors.dataitems.DataItemSelectorModel;
import com.ralnoro.dataselectors.dataitems.DataItemSelectorModelOLAPTable;
import com.ralnoro.dataselectors.dataitems.DataItemSelectorModelRelationalTable;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.util.RoleInterface;
import com.ralnoro.util.log.LoggerRepository;
import com.ralnoro.util.transforms.StringArrayToVectorTransform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 *  Action that handles all events from a data model selector form.
 *  The commands coming into the class are one of 
 *    updateItems, moveItems, moveItemUp, moveItemDown, changeQueryType, cancel, or commit.
 *  UpdateItems adds items to or removes items from a role
 *  MoveItems moves items to the appropriate role column
 *  Cancel cleans up the selector model
 *  Commit commits all roles to the business query of the model
 **/
public class DataItemSelectorCommand extends BaseSelectorCommand implements CommandSupportedInterface{
   static final String RB_KEY = "DataItemSelector.";
   protected DataItemSelectorInterface selectorModel;

   protected Object model;
   protected String action;
   protected String data;

   public final static String      SHOW_MODE                      = "SHOW";
   public final static String      PROCESS_MODE                   = "PROCESS";
   public final static String      CANCEL_MODE                    = "CANCEL";
   public final static String      COMMIT_MODE		              = "COMMIT";

   public final static String UPDATE_ITEMS = "updateitems";
   public final static String SORT_ITEMS   = "sortitems";
   public final static String MOVE_ITEMS   = "moveitems";
   public final static String CHANGE_ROLE  = "changerole";
   public final static String MOVE_ITEM_UP = "moveitemup";
   public final static String MOVE_ITEM_DOWN  = "moveitemdown";
   public final static String CHANGE_QUERY_TYPE = "changequerytype";
   public final static String ENABLE_BUTTONS = "enablebuttons";
   public final static String COMMIT = "commit";
   
   private  static String  COLUMN_LABEL
            = RB.getStringResource ("DataItemSelector.columnRoleLabel.txt");
   private  static String ROW_LABEL
            = RB.getStringResource ("DataItemSelector.rowRoleLabel.txt");
   private  static String SLICER_LABEL
            = RB.getStringResource ("DataItemSelector.slicerRoleLabel.txt");
   private  static String FILTER_LABEL
            = RB.getStringResource ("DataItemSelector.filterRoleLabel.txt");
   
   
   protected String [] selectedItems;
   protected String [] unselectedItems;
   protected String [] selectedIndexes;
   protected String role;
   
   private String mode;
   protected String queryType;
   private String actionClass;

   /**
    *  Constructor
    **/
    public DataItemSelectorCommand(){
      this.action = null;
      this.data = null;
   }

    public DataItemSelectorCommand(String name)
    {
	super(name);
  	this.action = null;
  	this.data = null;

    }

   public DataItemSelectorCommand(String name, String actionClass) {
      this(name);
      this.actionClass = actionClass;
   }
    /**
     * realize command.  This command is for the showing the page
     *
     * @param e Event passed to this command from the scheduler.
     **/

    protected void show(Object e)
   {
      /* Get web bean and related data model */  
      model = getModel();

      if (model != null)
      {
         try{
           DataItemSelectorModel roleProvider = null;
           
           if(model instanceof BusinessQueryProviderInterface){
         
              /* Get business model */
              BusinessQueryProviderInterface bqpinterface = (BusinessQueryProviderInterface) model;
              BusinessQuery bquery = bqpinterface.getBusinessQuery();
              roleProvider = createRoleProvider(bquery);

           }

          /* Create the form and set the data for it. */
          DataSelectorInterface rSelector = getSelector();
          // With a model that does not provide a business query, the selector is given a null
          // model.
          rSelector.setSelectorModel(roleProvider);
        }catch (ClassCastException cce){
             LoggerRepository.getLogger(getClass().getName(), null).error(cce.getMessage(),cce);
          }catch(Exception mde){
             LoggerRepository.getLogger(getClass().getName(), null).error(mde.getMessage(),mde);
          }
      }

      // Event info is cleared before showing, so values left by earlier events are not passed to
      // the page.
      eventInfo.clear();

      super.show(e);
   }
  /**
   * Process the updates to data provider.
   *
   * @param e Event object coming from the form handler web tier 
   **/
  protected void process(Object e)
  {
    eventInfo.clear();
    
    String selectordata = getData();
    
    eventInfo.put("action", action);
    eventInfo.put("data", selectordata);

    RoleInterface workingRole = null;
    RoleInterface deleteRole = null;

    model = getModel();
    DataItemSelectorInterface roleProvider = (DataItemSelectorInterface)selector.getSelectorModel();
    RoleInterface[] availableRoles = roleProvider.getRoles();
    String role = getRole(); 
    
    
      // With no role parameter, none of the actions below run.
      if(role != null){
       workingRole = getRoleInterface(role);
  
      }
  
    /* Based on the events, add items remove items or move items */
    int numRoles = availableRoles.length;

    int i = 0;
    Vector itemVector = null;
    if(workingRole != null){
       Map itemmap = roleProvider.getDataItemMap();
       String action = getAction();
       Object obj = null;
       if (action.equalsIgnoreCase(UPDATE_ITEMS) || action.equalsIgnoreCase(MOVE_ITEMS)
           || action.equalsIgnoreCase(MOVE_ITEM_UP)
           || action.equalsIgnoreCase(MOVE_ITEM_DOWN)){

          StringArrayToVectorTransform itemTransform = new StringArrayToVectorTransform();
          String[] selectedItems = getSelectedItems();
          String[] unselectedItems = getUnselectedItems();
          // Selected items take precedence. Unselected items are transformed only when no selected
          // items were posted, and neither leaves the vector null.
          if(selectedItems != null){
             obj = itemTransform.transform(selectedItems);
          }else if(unselectedItems != null){
             obj = itemTransform.transform(unselectedItems);
          }
           
        itemVector = (Vector) obj;
             
       }
        
       // Non-null selected items mean an add. Otherwise the posted indexes are deleted from the
       // role named in the data value rather than in the role parameter.
       if(action.equalsIgnoreCase(UPDATE_ITEMS)){

          eventInfo.put("role", workingRole);
           
          /* Selected vs unselected are the check boxes which indicate what is to be added */
          if(selectedItems != null){
              List addItemsList = createAddItemsList(itemVector, itemmap);
              List badItems = workingRole.addRoleItems(addItemsList);
              
            if(badItems != null){
               System.out.println("badItems contains "+ badItems.size() + " items");
            }
            
          }else {
             /* Delete items -- based on index. In this case the data value will be the role */
             workingRole = getRoleInterface(selectordata);
               
             /* Create list from indices to role items. */
             List deleteItemsList = createItemsListByIndex(workingRole);
          
             // The items were resolved before this loop, so removing one does not shift which
             // items are deleted next.
             int numItems = deleteItemsList.size();
             for(i = 0; i < numItems; i++){
               workingRole.removeRoleItem(deleteItemsList.get(i));
             }
          }
       }else if(action.equalsIgnoreCase(MOVE_ITEMS)){
           /* Find rolename and move items to that role */
           RoleInterface targetRole = getRoleInterface(selectordata);
           
           /* Find role to remove items from  -- This is the current role in the display
            * stored in param "role"
            */
           RoleInterface removeRole = getRoleInterface(getRole());
           List itemsList = createItemsListByIndex(removeRole);
           /* Get Selected items and move then */
           if(itemsList != null){
              moveItemsToRole(itemsList,targetRole);
           }
           
       }else if(action.equalsIgnoreCase(MOVE_ITEM_UP) || action.equalsIgnoreCase(MOVE_ITEM_DOWN)){ //move item up or down
          workingRole = getRoleInterface(selectordata);
          List itemsList = createItemsListByIndex(workingRole);
           /* Get Selected items and move then */
           
          int numItems = itemsList.size();
         
         if(action.equalsIgnoreCase(MOVE_ITEM_DOWN)){
            // Moving down walks the selected items from last to first, so each item moves into a
            // slot no other selected item still needs. For indexes 2 and 3, item 3 moves to 4
            // first, then item 2 moves to 3, and the pair keeps its order.
            for(int k  = numItems-1; k >= 0; k--){
               Object thisitem = itemsList.get(k);
               workingRole.moveRoleItem(thisitem,1);
            }
         }else if(action.equalsIgnoreCase(MOVE_ITEM_UP)){
           // Moving up walks first to last for the same reason. Indexes 2 and 3 become 1 and 2.
           for(int k = 0; k < numItems; k++){
              Object thisitem = itemsList.get(k);
              workingRole.moveRoleItem(thisitem,-1);
           }
         }
       }else if(action.equalsIgnoreCase(CHANGE_QUERY_TYPE)){
           // This uses the data field, which holds the same value as selectordata.
           roleProvider.setSelectedItemsQueryType(data);
        }
     } else { // incorrect role specified
        getAction();
     }
     
     // These are set on every request, even when no action matched, so observers always receive
     // the model as source.
     this.contentsChanged = true;

     /* Report the model as the event source so that observers of this
      * command can react to the event. */
      this.eventSource = model;
	    
      eventInfo.put("request",getAttribute("request"));
      eventInfo.put("response",getAttribute("response"));

      /* Clean up */
      setSelectedItems(null);
      setUnselectedItems(null);
      setSelectedIndexes(null);
      super.process(e);
  }

  /**
   * Builds the list of role items from the posted index strings, in the order posted. The items
   * are gathered before any are removed or moved, so each index refers to the role's list as it
   * stood at request time. A non-numeric or out-of-range index throws, and null indexes throw as
   * well.
   */
  private List createItemsListByIndex(RoleInterface role){
     List selectedItems = role.getRoleItems();
     String[] indexes = getSelectedIndexes();
     List moveList = new ArrayList();

     for (int i=0; i<indexes.length; i++){
       int index = Integer.parseInt(indexes[i]);
       moveList.add(selectedItems.get(index));
     }

     return moveList;
  }

 /**
  * Move items from this list to the passed in role
  *   If one of the items is a measure
  *   then check and see if there are multiple measures in the same role.
  *   If so, move all measures.
  * @param items  list of items to move (datasource or reference)
  * @param targetRole the role type to move the items to.
  **/
  protected void moveItemsToRole(List items, RoleInterface targetRole){
     /* Move the items to the target Role */
     int i = 0;
     RoleInterface measureRole = null;
     
   
      int itemsSize = items.size();
      for(i = 0; i < itemsSize; i++){
         Object item = items.get(i);
         RoleInterface itemRole = findRoleForItem(item);
         // Only the first measure found matters. Its role is the one searched below for more
         // measures.
         if(isMeasure(item)){
            measureRole = itemRole;
            break;
         }
      }
      
      /* if measure Role then check the role for more measures */
      if(measureRole != null){
         List measureRoleItems = measureRole.getRoleItems();
         int size = measureRoleItems.size();
         Object item = null;
         
         for(i = 0; i < size; i++){
            item = measureRoleItems.get(i);
            if(isMeasure(item)){
               /* if item is not already in the list add it */
               if(!items.contains(item)){
                  items.add(item);
               }
            }
         }
      }
   
     // The size is read again here so that the measures appended above are moved too.
     int numItems = items.size();
     
  
    
     for(i = 0; i < numItems; i++){
        Object thisitem = items.get(i);
        RoleInterface currentRole = findRoleForItem(thisitem);
        // Each item is removed from whichever role holds it now. Appended measures can come from a
        // role other than the one shown. If the target refuses it, it goes back to its place.
        int oldPosition = currentRole.getRoleItems().indexOf(thisitem);
        currentRole.removeRoleItem(thisitem);
        try {
        /** Move to another model Interface
            Search available roles in the target role.
            if the reference is not in the target's available items list
        converted to its parent and add that to the target role. **/
      
        List targetAvailable = targetRole.getAvailableRoleItems();
      
        // A reference the target role does not offer is replaced by its base item, so the target
        // only ever receives something it can hold.
        if(thisitem instanceof DataItemReference && !targetAvailable.contains(thisitem)){
           thisitem = ((DataItemReference)thisitem).getBaseDataItem();
       
        }
        targetRole.addRoleItem(thisitem);
        } catch (RuntimeException e) {
           thisitem = items.get(i);
           currentRole.addRoleItem(thisitem, Collections.singletonList(thisitem));
           currentRole.moveRoleItem(thisitem, oldPosition - currentRole.getRoleItems().indexOf(thisitem));
           throw e;
        }
     }
  }

  /**
   * Find role based on id's contained in table.
   *
   * @param thisitem DataItem 
   * @return Role roleType
   **/
   private RoleInterface findRole(DataItem thisitem){
      int i = 0;
      DataItemSelectorInterface roleProvider = (DataItemSelectorInterface)selector.getSelectorModel();
      RoleInterface[] availableRoles = roleProvider.getRoles();
    int numRoles = availableRoles.length;
    for(i = 0; i < numRoles; i++){
           RoleInterface thisrole = availableRoles[i];
      List selectedItems = thisrole.getRoleItems();
      if(selectedItems.contains(thisitem)){
               return thisrole;
      }
    }
     
    return null;
  
   }
   
   /**
    *  Method returns a roleinterface that matches based on the role type passed
    *  in as an argument.
    **/
   private RoleInterface getRoleInterface(String roleString){
      int i = 0;
      
      DataItemSelectorInterface roleProvider = (DataItemSelectorInterface)selector.getSelectorModel();
      RoleInterface[] availableRoles = roleProvider.getRoles();
    
      int numRoles = availableRoles.length;
      // Any role name other than "row" or "column" (case ignored) returns the role at index 0. The
      // roles array must therefore hold at least one entry. The loop below only runs for row and
      // column names, and returns null if no role has that name.
      if(!roleString.equalsIgnoreCase("row") && !roleString.equalsIgnoreCase("column")){
	/* If role is unknown then return the top level role, which is also known
	 * as index 0 */
	return availableRoles[0];
      }
      for(i = 0; i < numRoles; i++){
        if(availableRoles[i].getRoleName().equalsIgnoreCase(roleString)){
               return availableRoles[i];
        }
      }
     
    return null;
   }
   
   private List createAddItemsList(Vector itemVector, Map itemmap) {
      /* Find items to add by searching through all results together regardless of role in itemmap
      */
      Collection valueSet = itemmap.values();

      ArrayList itemsList = new ArrayList();

      int numItems = itemVector.size();
      for(int i = 0; i < numItems; i++){
         String itemid = (String) itemVector.get(i);
         // A leading underscore is stripped before lookup, so "_abc" and "abc" find the same key.
         // The id must be non-empty, because substring(0,1) throws on an empty string.
         if(itemid.substring(0,1).equalsIgnoreCase("_")){
            itemid = itemid.substring(1);
         }

         
         Object addItem = null;
         /* First try and do direct lookup based on map key */
         addItem = itemmap.get(itemid);
         
         // When the key is not in the map, the item may be a reference stored under its own id.
         // Scan all values for a reference whose base item has this id. If several match, the last
         // one scanned wins.
         if(addItem == null){
            /* Error -- It is possible that the item may not be found because it IS a reference. */
            Iterator iter2 = valueSet.iterator();
            while(iter2.hasNext()){
               DataItem item = (DataItem)iter2.next();
               
               if(item instanceof DataItemReference){
                   DataItem parentItem = ((DataItemReference)item).getBaseDataItem();
                  try{
                     if(itemid.equals(parentItem.getID())){
                        addItem = item;
                     }
                  }catch (InvalidIDException iie){
			LoggerRepository.getLogger(getClass().getName(), null).error(iie.getMessage(),iie);
                  }
               }
            }
         }

         // An id matched by neither lookup adds null, so the returned list keeps one entry per
         // requested id, in request order.
         itemsList.add(addItem);
      }
      return itemsList;
   }
  /**
   * Cancels the selection and cleans up the selector model.
   *
   * @param e Event passed to this command from the scheduler.
   **/
  public void cancel(Object e)
  {
      eventInfo.clear();
      DataItemSelectorInterface roleProvider = (DataItemSelectorInterface)selector.getSelectorModel();
  	  // Cleanup runs only when a selector model exists. The parent cancel always runs.
  	  if(roleProvider != null){
  		  roleProvider.cleanUp("CANCEL");
  	  }
      super.cancel(e);
	 
  }
  /**
   * commit changed made in form to the request bean's data model 
   *
   * @param e Event passed to this command from the scheduler.
   **/
  protected void commit(Object e) throws IOException
  {
     eventInfo.clear();
     /* Commit data model changes to the GUI tier */
     DataItemSelectorInterface roleProvider = (DataItemSelectorInterface)selector.getSelectorModel();
     model = getModel();

     Map oldResultItemsMap = new HashMap();

     /* get active rolemodels and role components 
      * map and get rolecomponent and then gettypes gettable, etc
      *
      */
     if (model != null)
     {
        try{
          eventInfo.put("action", "commit");

          /* Get business model */
          BusinessQueryProviderInterface bqpinterface = (BusinessQueryProviderInterface) model;
          BusinessQuery bquery = bqpinterface.getBusinessQuery();
          bquery.getBusinessModel();
         /* Now add items to results */
          RoleInterface[] rolesUsed = roleProvider.getRoles();
          List resultItems = null;
          Role currentRole = null;
          List selectedItems;
          // A query type set on this command takes precedence. The model's own type is used only
          // when none was set.
          String qType = getQueryType(); /* first setQueryType will be used */
          if(qType == null){
	     qType = roleProvider.getQueryType();
          }
          /* Step 1 -- remove all results from the query */
          deleteResultItemsFromQuery(rolesUsed,bquery,oldResultItemsMap);
  	  
          int count = rolesUsed.length;
  	
          for (int i=0; i<count; i++){
      	     if(rolesUsed[i].getRoleName().equalsIgnoreCase("column")){
              resultItems = bquery.getResultItems(Role.COLUMN);
              currentRole = Role.COLUMN;
      	     }else if(rolesUsed[i].getRoleName().equalsIgnoreCase("row")){
               resultItems = bquery.getResultItems(Role.ROW);
              currentRole = Role.ROW;
      	     }
  
           /* Actions will have already been added to the selecteditems to be saved */
             selectedItems = rolesUsed[i].getRoleItems();
      
    	     if(selectedItems != null){
    	        if(qType != null){
      		   // Usage is adjusted before the items are added, so the query is validated with the
      		   // new usage.
      		   setUsageOnResultItems(selectedItems,qType);
    	        }
              bquery.addResultItems(selectedItems,currentRole);
      	     }
          }

	  // Only the first reason is reported back in the event data.
	  if(bquery.isValid() == false){
             List reasonsNotValid = bquery.getReasonsNotValid();
             if(reasonsNotValid.size() > 0){
               Reason r = (Reason)reasonsNotValid.get(0);
               eventInfo.put("data",r.getReasonString());
             }
             /* Trying to add the selectedItems to the query was not valid.
              * Go back and add the original set of items back to the query.
              * We don't want to muck up the query if it was originally valid.
             */
             deleteResultItemsFromQuery(rolesUsed,bquery,null);
             rollBackBusinessQuery(bquery,oldResultItemsMap);

          }else{
             /* The new items are kept, so the saved items are no longer needed */
             oldResultItemsMap.clear();
             /* The query is valid; clear the sort criteria and sort direction
              * on rows and columns where supported.
	     */

             if(bquery.isActionSupported(BusinessQueryActionType.SORT_CRITERIA)){
                bquery.setSortCriteria(new ArrayList(),Role.ROW);
                bquery.setSortCriteria(new ArrayList(),Role.COLUMN);
             }

             if(bquery.isActionSupported(BusinessQueryActionType.SORT_NONE)){
                bquery.setSortDirection(BusinessQueryActionType.SORT_NONE,Role.ROW);
                bquery.setSortDirection(BusinessQueryActionType.SORT_NONE,Role.COLUMN);
             }
   
             /* Whenever the query has changed need to regenerate to BusinessModel */
             ((BusinessQueryProviderInterface) model).refreshBusinessQuery(bquery);
       
             eventInfo.put("ROW_COLUMN","INITIALIZE");
             // super.commit runs only on the valid path. After a rollback or an exception, only
             // the event info below is set.
             super.commit(e);
          }
          
      }catch (ClassCastException cce){
	 LoggerRepository.getLogger(getClass().getName(), null).error(cce.getMessage(),cce);
	 restoreResultItems(roleProvider,oldResultItemsMap);
      }catch(Exception mde){
	 LoggerRepository.getLogger(getClass().getName(), null).error(mde.getMessage(),mde);
	 restoreResultItems(roleProvider,oldResultItemsMap);
      }
  }

      this.contentsChanged = true;
      this.eventSource = model;
	    
      eventInfo.put("request",getAttribute("request"));
      eventInfo.put("response",getAttribute("response"));
   }


  /**
   * Puts the saved row and column result items back into the query.
   **/
  private void restoreResultItems(DataItemSelectorInterface roleProvider, Map oldResultItemsMap){
     if(oldResultItemsMap.isEmpty()){
        return;
     }
     BusinessQuery bquery = ((BusinessQueryProviderInterface) model).getBusinessQuery();
     deleteResultItemsFromQuery(roleProvider.getRoles(),bquery,null);
     rollBackBusinessQuery(bquery,oldResultItemsMap);
  }

  /**
   * Removes the row and column result items from the query,
   * remembering them by role in the map if one is given.
   **/
  private void deleteResultItemsFromQuery(RoleInterface [] rolesUsed,BusinessQuery bquery,Map oldResultItemsMap){
  List resultItems = null;
  int count;
  Role thisrole = null;
     try{   

      count = rolesUsed.length;
      for (int i=0; i<count; i++)
      {
          if(rolesUsed[i].getRoleName().equalsIgnoreCase("column")){
             thisrole = Role.COLUMN;
             resultItems = bquery.getResultItems(thisrole);
          
          }else if(rolesUsed[i].getRoleName().equalsIgnoreCase("row")){
             thisrole = Role.ROW;
             resultItems = bquery.getResultItems(thisrole);
          }
          if(resultItems != null){
             // A null map means remove without recording. The rollback path uses this so the saved
             // items are not overwritten.
             if(oldResultItemsMap != null){
                oldResultItemsMap.put(thisrole,resultItems);
             }
             
             bquery.removeResultItems(resultItems);
          }
      }
   }catch(MetadataException me){}
  }
  /**     
    * rollBackBusinessQuery repopulates the bq with results from the map
  **/
  private void rollBackBusinessQuery(BusinessQuery bquery, Map itemmap){
     Set rolekeys = itemmap.keySet();
     Iterator iter = rolekeys.iterator();
                  
     while(iter.hasNext()){
        // Null role keys and null item lists are skipped. An add failure for one role is ignored,
        // and the rest are still restored.
        Role thisrole = (Role)iter.next();
        if(thisrole != null){
           List roleitems = (List)itemmap.get(thisrole);

	   if(roleitems != null){
	      try{
	         bquery.addResultItems(roleitems,thisrole);
	      }catch(MetadataException me){}
	   }
         
        }
     }
  }
  /**
  * A method which iterates through the selected items
  *   to set the usage on the dataitem to the proper setting
  *   based on the query type.
  */
  protected void setUsageOnResultItems(List itemlist, String querytype){
     int numberOfItems = itemlist.size();

     DataItem item;

     for(int i = 0; i < numberOfItems; i++){
         item = (DataItem)itemlist.get(i);

         try{
	       // For "detail", items that cannot take detail usage keep their current usage. For
	       // "group", a reference copies its base item's usage. Other items take category usage if
	       // supported, otherwise aggregate.
	       if(querytype.equalsIgnoreCase("detail")) {
        	  if(item.isActionSupported(DataItemActionType.USAGE_DETAIL)){
        	    item.setUsage(DataItemActionType.USAGE_DETAIL);
        	  }
	       }else if(querytype.equalsIgnoreCase("group")) {
		   if(item instanceof DataItemReference){
		      DataItem baseDataItem = ((DataItemReference)item).getBaseDataItem();
		      item.setUsage(baseDataItem.getUsage());
		   }else if(item.isActionSupported(DataItemActionType.USAGE_CATEGORY)){
        	    item.setUsage(DataItemActionType.USAGE_CATEGORY);
        	  }else if(item.isActionSupported(DataItemActionType.USAGE_AGGREGATE)){
        	    item.setUsage(DataItemActionType.USAGE_AGGREGATE);
        	  }	
		else{
		   // This exception is not a MetadataException, so it is not caught here and leaves the
		   // method. Items already processed keep their new usage.
		   throw new IllegalArgumentException(RB.getStringResource("DataItemSelector.invalidUsage.txt"));
		}
	      }


	   }catch(MetadataException mde){
	      LoggerRepository.getLogger(getClass().getName(), null).error(mde.getMessage(),mde);
	   }
    }
}


    /**
     * Create the roleproviders from a business query that will display data items
     * in the appropriate places. 
     **/
    public static DataItemSelectorModel createRoleProvider(BusinessQuery query) throws MetadataException{
       DataItemSelectorModel roleProvider  = null;

         /* If the query is olap use different role providers */
         StructureOfData sod = query.getInputStructure();
         // OLAP input gets the OLAP table model. All other input uses the relational one.
         if(sod.isOLAP()){
           roleProvider = new DataItemSelectorModelOLAPTable(query);
         }else{
           roleProvider = new DataItemSelectorModelRelationalTable(query);
         }
         
          // The new model's row and column roles are filled with the query's current result items,
          // so the form opens showing the existing layout.
          RoleInterface[] rolesUsed = roleProvider.getRoles();
          List resultItems = null;
        
          int count = rolesUsed.length;
                    
          for (int i=0; i<count; i++){
          
                if(rolesUsed[i].getRoleName().equalsIgnoreCase("column")){
                       resultItems = query.getResultItems(Role.COLUMN);
                }else if(rolesUsed[i].getRoleName().equalsIgnoreCase("row")){
                      resultItems = query.getResultItems(Role.ROW);
                }
		if(resultItems != null){
		   rolesUsed[i].addRoleItems(resultItems);
		}
          }

          return roleProvider;
    }

   public boolean isSupported(ActionSupportFilter actionFilter){
	  Object dataModel = actionFilter.getAttribute("model");
	  if(dataModel instanceof BusinessQueryProviderInterface){
		BusinessQuery bq = ((BusinessQueryProviderInterface)dataModel).getBusinessQuery();
	
		// The command is offered only for models whose business query supports result items. Any
		// other model returns false.
		return bq.isActionSupported(BusinessQueryActionType.RESULT_ITEM);
	  }else{
	     return false;
	  }
   }
   /**
    *  determine whether or not an item is a measure
    **/
    protected boolean isMeasure(Object item){

       if(!(item instanceof DataItem)){
          return false;
       }
       
       DataItem dataItem = (DataItem) item;
       
       DataItemActionType usage = dataItem.getUsage();
       
       /* Follow detail references down to their base item to find the real usage */
       while(usage == DataItemActionType.USAGE_DETAIL && (dataItem instanceof DataItemReference)){
          dataItem = ((DataItemReference) dataItem).getBaseDataItem();
          usage = dataItem.getUsage();
       }
       
       // Only aggregate usage counts as a measure. Non-DataItem objects never do.
       if (usage == DataItemActionType.USAGE_AGGREGATE){
          return true;
       }
       
       return false;
    }

   public void setRole(String role){
	this.role = role;
   }
   public String getRole(){
       return role;
   }
   public void setSelectedItems(String [] items){
	selectedItems = items;
	
	DataItemSelectorInterface roleProvider = (DataItemSelectorInterface)selector.getSelectorModel();
	  // The selector model is updated only when both it and the items are non-null. Clearing with
	  // null resets only this command's field.
	  if(roleProvider != null && items != null){
		roleProvider.setSelectedItems(items);
	  }
   }
   public String [] getSelectedItems(){
	return selectedItems;
   }
   public void setSelectedIndexes(String [] indexes){
        selectedIndexes = indexes;
   }

   public String [] getSelectedIndexes(){
        return selectedIndexes;
   }
   public void setUnselectedItems(String [] items){
	unselectedItems = items;
   }
   public String [] getUnselectedItems(){
	return unselectedItems;
   }
   public void setAction(String actionstr){
	action = actionstr;
   }
   public String getAction(){
	return action;
   }
   public void setData(String datastr){
	data = datastr;
   }
   public String getData(){
	return data;
   }
   /** The query type is used on commit to set the usage on the result items,
    *  if set.
    **/
   public void setQueryType(String  s){
     queryType = s;
   }
   public String  getQueryType(){
     return queryType;
   }
   /**
    * Find the role that contains the given item.
    **/
    protected RoleInterface findRoleForItem(Object thisitem){
       int i = 0;
       DataItemSelectorInterface roleProvider = (DataItemSelectorInterface)selector.getSelectorModel();
       RoleInterface[] availableRoles = roleProvider.getRoles();
       int numRoles = availableRoles.length;
       for(i = 0; i < numRoles; i++){
               RoleInterface thisrole = availableRoles[i];
                      List selectedItems = thisrole.getRoleItems();
                      if(selectedItems.contains(thisitem)){
                              return thisrole;
               }
       }
      return null;
    }
}
