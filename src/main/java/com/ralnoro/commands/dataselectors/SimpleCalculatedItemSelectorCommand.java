package com.ralnoro.commands.dataselectors;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.actionprovider.CommandStatusInterface;
import com.ralnoro.dataselectors.DataSelectorInterface;
import com.ralnoro.dataselectors.calculateditems.BusinessQueryToCalculatedItemListAdapter;
import com.ralnoro.dataselectors.calculateditems.CalculatedItemInterface;
import com.ralnoro.dataselectors.calculateditems.CalculatedItemListInterface;
import com.ralnoro.dataselectors.calculateditems.CalculatedItemV2Interface;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.swing.visuals.dataselectors.format.FormatTypeAdapterInterface;
import com.ralnoro.util.UncheckedException;
import com.ralnoro.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This command communicates with an underlying CalculatedItemListInterface.
 *  This command serves as the ActionClass for HTML based applications.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class SimpleCalculatedItemSelectorCommand
  extends BaseSelectorCommand
  implements CommandStatusInterface
{
  // the bundle name.
  public static final String RB_KEY = "SimpleCalculatedItemSelectorCommand.";
  // resource key lookup values
  public static final String INVALID_ITEM_KEY = "invalidItem";

  // Track the calculated item list interface 
  protected CalculatedItemListInterface calculatedItemList;
  
  // Values posted from a WIRE or calculated item dialog
  protected String nameEntry;
  protected String descriptionEntry;
  protected String expressionArea;
  protected String[] nameList;
  protected String[] descriptionList;
  protected String[] expressionList;
  protected String[] stateList;
  protected String[] idList;
  protected String[] formatList;
  private String formatEntry;
  protected List invalidItemList = new ArrayList();
  protected String[] functionList;  
  protected String[] measureItems;
  protected String[] basePeriodList;
  
  
  // Calculated item states
  public static final String ADD_STATE = "add";
  public static final String UPDATE_STATE = "update";
  public static final String DELETE_STATE = "delete";
  public static final String REPLACE_STATE = "replace";
  
  private Locale locale;
  private final static boolean debug = false;

  /**
   * Default constructor 
   */
  public SimpleCalculatedItemSelectorCommand()
  {
	  setDefaultLocale();
  }

  public SimpleCalculatedItemSelectorCommand(String symbolicName) {
	  super(symbolicName);
	  setDefaultLocale();
  }

  public SimpleCalculatedItemSelectorCommand(String symbolicName, String actionClass) {
    this(symbolicName);
    this.actionClass = actionClass; 

    setDefaultLocale();
  }

  private void setDefaultLocale()
  {
	  locale = super.getLocale();
  }

  private Locale getDefaultLocale()
  {
	  locale = super.getLocale();
	  return locale;
  }

  /**
   * Shows the selector with the calculated item list of the current model.
   */
  protected void show(Object object) {
    model = getModel();

    // Instantiate a list of calculated members the model
    if  (model != null) {

      calculatedItemList = getAdapter(model);
      DataSelectorInterface calcSelector = getSelector();

      calcSelector.setSelectorModel(calculatedItemList);
      calcSelector.setVisible(true);
    }
    // The command stays incomplete so the selector can keep taking requests until commit or
    // cancel.
    setComplete(false);
  }
  
  /**
   * Executes the process() like functionality of commit().
   */
  protected void process(Object object) {
    super.process(object);
    eventInfo.clear();
    eventInfo.put("request", getAttribute("request"));
    eventInfo.put("response", getAttribute("response"));

    // The posted format entry is passed on only when the list's format adapter supports setting a
    // format.
    if (calculatedItemList.getFormatAdapter() instanceof FormatTypeAdapterInterface){
    	((FormatTypeAdapterInterface)calculatedItemList.getFormatAdapter()).setFormat(getFormatEntry());
    }
    setComplete(false);
  }
  
   // Override commit method in HTML
  protected void commit(Object object) throws java.io.IOException{
	  
	calculatedItemList = (CalculatedItemListInterface) getSelector().getSelectorModel();

    boolean invalidItems;

    // A fresh list on each commit keeps labels from an earlier failed commit out of the current
    // result.
    invalidItemList = null;
    invalidItemList = new ArrayList();
    
	processCalculatedItems();
    invalidItems = true;
    if (invalidItemList.isEmpty())
    {
      invalidItems = false;
      // The business query is refreshed only after changes are committed, so the model reflects
      // the new items before the commit events fire.
      calculatedItemList.commitChanges();
      model = getModel();
      if (model != null){
          BusinessQueryProviderInterface bqprovider = (BusinessQueryProviderInterface) model;
          BusinessQuery bquery = bqprovider.getBusinessQuery();
          try {
            bqprovider.refreshBusinessQuery(bquery);
          } catch (IntelligentQueryException e){
	        // The checked exception is wrapped because commit only declares IOException.
	        throw new UncheckedException(e, null);
          }
      }
    }
    
    contentsChanged = true;
    eventSource = getModel();
    eventInfo.clear();      
    eventInfo.put("request", getAttribute("request"));
    eventInfo.put("response", getAttribute("response"));
    
    
    
    // On success the selector closes; on failure it stays open and the invalid labels are sent
    // back under INVALID_ITEM_KEY.
    if (!invalidItems){
      super.commit(object);
      
      // For a semantic only dataset query the axis holding the measures is reinitialized, ROW when
      // any measure is on the row and COLUMN otherwise.
      if (calculatedItemList.getLevelHasMembers()){ // semantic only dataset query
        if (getHasMeasuresOnRow())
          eventInfo.put("ROW", "INITIALIZE");
        else
          eventInfo.put("COLUMN", "INITIALIZE");
      }
      
      closeSelector();
      
    }else{ // Invalid items exist.
      eventInfo.put(INVALID_ITEM_KEY, invalidItemList);
    }
    
    
    // Leaving everything in a state that we can reuse
    nameList = null;
    descriptionList = null;
    expressionList = null;
    stateList = null;
    idList = null;
    formatList = null;
    functionList = null;
   	basePeriodList = null;
  }
   
	public DataItem getMeasureItem(String measureHref, CalculatedItemV2Interface caluculatedItem) {
		DataItem measure = null;
		model = getModel();

		if ((model instanceof BusinessQueryProviderInterface)
				&& (model instanceof OLAPDataSetInterface)) {
			BusinessQueryProviderInterface businessQueryProvider = (BusinessQueryProviderInterface) model;
			BusinessQuery businessQuery = businessQueryProvider
					.getBusinessQuery();

			String key = null;
			measureHref = measureHref.trim();
			Map m = caluculatedItem.getMeasureNameMap();
			
			// The measure is looked up first as a map key and then by value; a match by value
			// yields the key, and the key is then compared with each data item's label.
			if (!m.containsKey(measureHref)) {
				Iterator iter = m.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry me = (Map.Entry) iter.next();
					String value = (String) me.getValue();
					if (Util.equal(value, measureHref)) {
						key = (String) me.getKey();
						break;
					}
					// Resetting here has no effect on the result, because key is set only right
					// before the break.
					key = null;
				}
			} else {
				key = measureHref;
			}
			if (key != null) {
				List dataItems = businessQuery.getBusinessModel().getObjects(
						true, 
						(dataItemClass == null)?
								(dataItemClass=
										loadClass("com.ralnoro.iquery.metadata.business.DataItem")):dataItemClass);
				Iterator iterator = dataItems.iterator();
				while (iterator.hasNext()) {
					DataItem dataItem = (DataItem) iterator.next();
					if (dataItem.getLabel().equals(key)) {
						return dataItem;
					}
				}
			}
		}
		// Returns null unless the model is both a BusinessQueryProviderInterface and an
		// OLAPDataSetInterface and a data item label matches.
		return measure;
	}

	static Class dataItemClass;
	  
  // Get the calculated item list.
  public CalculatedItemListInterface getAdapter(Object model) {
    CalculatedItemListInterface adapter = null;
    BusinessQueryProviderInterface businessQueryProvider;
    BusinessQuery businessQuery = null;
    // A null model gives a null adapter; any other model type throws IllegalArgumentException.
    if (model != null) {
      if (model instanceof BusinessQueryProviderInterface) {
        businessQueryProvider = (BusinessQueryProviderInterface) model;
        businessQuery = businessQueryProvider.getBusinessQuery();
        adapter =
            new BusinessQueryToCalculatedItemListAdapter(businessQueryProvider, getDefaultLocale());
        
      } else {
        throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "invalidModelType.txt"));
      }
    }
    return adapter;
  }

  public String getNameEntry() {
    return nameEntry;
  }

  public void setNameEntry(String nameEntry) {
    this.nameEntry = nameEntry;
  }

  public String getDescriptionEntry() {
    return descriptionEntry;
  }

  public void setDescriptionEntry(String descriptionEntry) {
    this.descriptionEntry = descriptionEntry;
  }

  public String getExpressionArea() {
    return expressionArea;
  }

  public void setExpressionArea(String expressionArea) {
    this.expressionArea = expressionArea;
  }

  
  public String[] getNameList(){
    return nameList;
  }
  
  public void setNameList(String[] nameList){
    this.nameList = nameList;
  }

  public String[] getDescriptionList(){
    return descriptionList;
  }
  
  public void setDescriptionList(String[] desList){
    this.descriptionList = desList;
  }
  
  public String[] getExpressionList(){
    return expressionList;
  }
  
  public void setExpressionList(String[] expressionList){
    this.expressionList = expressionList;
  }
  
  public String[] getStateList(){
    return stateList;
  }
  public String[] getFormatList(){
      return formatList;
    }
  public void setFormatList(String[] formatList){
      this.formatList = formatList;
    }
  public String[] getFunctionList(){
      return functionList;
    }
  
  public String[] getBasePeriodList(){
      return basePeriodList;
    }
  
  public void setStateList(String[] stateList){
    this.stateList = stateList;
  }
  
  public void setFunctionList(String[] functionList){
      this.functionList = functionList;
    }
  
  public void setBasePeriodList(String[] basePeriodList){
      this.basePeriodList = basePeriodList;
    }
  
  public String[] getIdList(){
    return idList;
  }
  
  public void setIdList(String[] idList){
    this.idList = idList;
  }

  /**
   * Returns the zero-based index of the calculated item from the CalculatedItemListInterface.
   * If the calculated item is not contained in the list, this method returns -1.
   * @param calculatedItemId The calculated item id as specified in the CalculatedItemInterface.
   * @return the index to the location of the calculated item specified by the id.
   */
  protected int getCalculatedItemIndex(String calculatedItemId)
  {
    int itemContained = -1;
    // Looks up the selector's current model rather than the field, so the index is based on what
    // the selector shows.
    CalculatedItemListInterface calculatedItemList = (CalculatedItemListInterface) getSelector().getSelectorModel();
    List items = calculatedItemList.getCalculatedItemList();
    Iterator iter;
    CalculatedItemInterface item;
    int i = 0;
    for (iter = items.iterator(); iter.hasNext();)
    {
      item = (CalculatedItemInterface) iter.next();
      // Items without an id never match, so -1 is returned for them and for an unknown id.
      if (item.getId() != null && item.getId().equals(calculatedItemId))
      {
        itemContained = i;
        break;
      }
      i++;
    }
    return itemContained;
  }
  
  /**
   * Validate then process the changes made in the calculated item dialogs.
   */
  protected void processCalculatedItems()
  {
    // Validate the data coming in from the client before applying it
    if (nameList != null)  // At least 1 calculated item exists to process.
    {
      // Changes are applied only when every non-deleted item validates; one invalid item leaves
      // the whole list untouched for this request.
      if (isClientCalculatedItemListValid())
      {
        // The parallel arrays are read by the same index, so every list must be at least as long
        // as nameList; a shorter stateList, idList, formatList, functionList or basePeriodList
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameList.length; i++)  
        {
          if (stateList[i].equals(ADD_STATE))
            addItem(i);
          else
            if (stateList[i].equals(UPDATE_STATE))
              updateItem(i);
            else
              if (stateList[i].equals(REPLACE_STATE))
                replaceItem(i);
              else
                if (stateList[i].equals(DELETE_STATE))
                  deleteItem(i);
        }
      }
    }
  }
  
  /**
   * Creates the CalculatedItems and builds a List of invalid items saved in invalidItemList
   * @return True if ALL of the calculated items are valid.  False if at least one calculated
   * item is invalid.
   */
  private boolean isClientCalculatedItemListValid() 
  {
    boolean allItemsValid = true;
    CalculatedItemInterface itemToValidate = null;
    int i;
    if (nameList != null)
    {
      for (i = 0; i < nameList.length; i++)
      {
        // Deleted items are skipped because their posted name, expression and format no longer
        // matter.
        if (!stateList[i].equals(DELETE_STATE))
        {
          // The validation copy is built from the selector model but never added to it; addItem
          // builds a second instance when it applies the change.
          int invalidCount = invalidItemList.size();
          itemToValidate = createItem(i);
          if (invalidItemList.size() > invalidCount)
            allItemsValid = false;
          else if (!itemToValidate.validate())
          {
            invalidItemList.add(itemToValidate.getLabel()); // just the label as String 

            allItemsValid = false;
          }
          itemToValidate = null;
        }
      }
    }
    return allItemsValid;
  }
  
  /**
   * Creates a CalculatedItem and populates the data with the client data.
   * @param clientIndex the zero based index representing data from a client request.
   * @return a fully populated CalculatedItemInterface.
   */
  private CalculatedItemInterface createItem(int clientIndex)
  {
    CalculatedItemInterface calculatedItem;
	DataSelectorInterface selector = getSelector();
    CalculatedItemListInterface calculatedItemList =  (CalculatedItemListInterface) selector.getSelectorModel();

    CalculatedItemInterface baseCalculatedItem;
    baseCalculatedItem = calculatedItemList.newCalculatedItem();
    baseCalculatedItem.setLabel(nameList[clientIndex]);
    baseCalculatedItem.setDescription(descriptionList[clientIndex]);
    baseCalculatedItem.setExpression(expressionList[clientIndex]);
    
  	// V2 interface changes for date/ time functions
    if (baseCalculatedItem instanceof CalculatedItemV2Interface)
    {
      CalculatedItemV2Interface calculatedItemV2 = (CalculatedItemV2Interface) baseCalculatedItem;
      calculatedItemV2.setLocale(getLocale());
      calculatedItemV2.setTimeFunction(functionList[clientIndex]);
      calculatedItemV2.setBasePeriod(basePeriodList[clientIndex]);
      
      //Check if the simple calculated item is a timebased function
      //to get the measure expression
      if (calculatedItemV2.isTimeBasedItem()) {
    	   calculatedItemV2.setMeasureExpression(expressionList[clientIndex]);
    	   Object measureObject = calculatedItemV2.getMeasureExpression();
    	   // An unresolved measure makes the item invalid
    	   if (measureObject == null)
    		   invalidItemList.add(calculatedItemV2.getLabel());
      }
    }
    calculatedItem = baseCalculatedItem;
    
    // A blank or whitespace-only format is stored as null, which lets forceFormat choose a default
    // later.
    if ( (formatList[clientIndex] != null) && (formatList[clientIndex].trim().length() > 0))
    {
      calculatedItem.setFormat(formatList[clientIndex]);
    }
    else
    {
      calculatedItem.setFormat(null);
    }
    
    // Expression type 2 marks a query item expression, and -2 marks a native expression for a
    // semantic only dataset query, which is also the only case given a forced format.
    if (!calculatedItemList.getLevelHasMembers()){
      // mark the calculated item as a query item expression
      calculatedItem.setExpressionType(2);
    }
    else{ // marking it native expression for semantic only dataset query
      calculatedItem.setExpressionType(-2);
	  // Only force a calculated item to a format if it needs to be. 
	  forceFormat(calculatedItem);
    }
    return calculatedItem;
  }

  //Parse the measure name from the expression
  private String getMeasureNameFromExpression(String expressionList) {
	  //returns the text between the last "(" and the last ")",
	  //or an empty string if there is none
	  String measureName;
	  
	  // For "SUM(Sales)" the start index is 3 and the end index is 9, which gives "Sales"; for
	  // "A(B(C))" the start index is 3 and the end index is 6, which gives "C)".
	  int startIndex = expressionList.lastIndexOf("(");
	  int endIndex = expressionList.lastIndexOf(")");
	  // If the last ")" comes before the last "(", substring throws
	  // StringIndexOutOfBoundsException.
	  if (startIndex >= 0 && endIndex >=1)
		  measureName = expressionList.substring(startIndex+1, endIndex);
	  else
		  measureName = "";
	return measureName;
  }

/**
   * Adds a calculated item for a given index.
   * @param clientIndex an index to the data provided by the client.
   */
  protected void addItem(int clientIndex)
  {
    CalculatedItemInterface calculatedItem = createItem(clientIndex);
    calculatedItemList.addCalculatedItem(calculatedItem);
  }

  /**
   * Update the calculated item properties data.
   * @param clientIndex an index to the data provided by the client.
   */
  protected void updateItem(int clientIndex)
  {
    // A posted id that is not on the server is ignored silently.
    int serverIndex = getCalculatedItemIndex(idList[clientIndex]);

    if (serverIndex >= 0)
    {
      calculatedItemList.setSelectionCursor(serverIndex); // select the server's side calculated item.
      CalculatedItemInterface item = calculatedItemList.getSelectedCalculatedItem(); // Select it from the calculated item list
      item.setLabel(nameList[clientIndex]);
      item.setDescription(descriptionList[clientIndex]);
      item.setExpression(expressionList[clientIndex]);
      // The length check lets a client that posts a shorter functionList still update label,
      // description, expression and format; basePeriodList is not checked and must match
      // functionList.
      if (functionList.length > clientIndex && item instanceof CalculatedItemV2Interface) {
        ((CalculatedItemV2Interface) item).setLocale(getLocale());
        ((CalculatedItemV2Interface) item).setTimeFunction(functionList[clientIndex]);
        ((CalculatedItemV2Interface) item).setBasePeriod(basePeriodList[clientIndex]);
        //Check if the simple calculated item is a timebased function
        //to get the measure expression
        if (((CalculatedItemV2Interface) item).isTimeBasedItem()) {
        	 ((CalculatedItemV2Interface) item).setMeasureExpression(expressionList[clientIndex]);
        	     	
        }
      }
      
      if ( (formatList[clientIndex] != null) && (formatList[clientIndex].trim().length() > 0))
      {
        item.setFormat(formatList[clientIndex]);
      }
      else
      {
        item.setFormat(null);
      }
      
      // Only semantic only dataset queries get a forced format, matching createItem.
      if (calculatedItemList.getLevelHasMembers()){
        forceFormat(item);
      }
    }
    
  }
  /**
   * Deletes the calculated item for a given index.
   * @param clientIndex an index to the data provided by the client.
   */
  protected void deleteItem(int clientIndex)
  {
    int serverIndex = getCalculatedItemIndex(idList[clientIndex]);
    if (serverIndex >= 0)
    {
      calculatedItemList.setSelectionCursor(serverIndex); // select the server's side calculated item.
      calculatedItemList.removeSelectedCalculatedItem();
    }    
  }

  private void replaceItem(int clientIndex)
  {
    // Replace is a delete followed by an add, so the item gets a new position and whatever
    // identity newCalculatedItem gives it; when the id is not found the add still happens.
    deleteItem(clientIndex);
    addItem(clientIndex);
  }
  
  /**
   * Returns the status of the command based on the state of the data items
   * and model from the actionfilter.
   * 
   */
  public int getCommandStatus(ActionSupportFilter filter)
  {
    // Status 1 is returned when the model is not a business query provider, 0 when the provider
    // has no query or can take result items and not all of them are detail usage, and 4 otherwise.
    int status = 1;
    Object dataModel = filter.getAttribute("model");
    if (dataModel instanceof BusinessQueryProviderInterface){
      BusinessQueryProviderInterface bqprov = (BusinessQueryProviderInterface) dataModel;
      BusinessQuery bq = bqprov.getBusinessQuery();
      status = 0;
      if (bq != null){
        if ((bq.isActionSupported(BusinessQueryActionType.RESULT_ITEM)) &&
            (!(allQueryItemsAreDetailUsage(bq)))){
          status = 0;
        }else{
          status = 4;
        }
      }
        
    }
    return status;
  }
  
  
  private boolean allQueryItemsAreDetailUsage(BusinessQuery bquery){
    boolean returnValue = true;
    List resultItems = bquery.getResultItems();
    DataItem thisitem = null;
    // An empty result list counts as not all detail, so the command stays enabled for an empty
    // query.
    if (resultItems.size() == 0)
      returnValue = false;
    
    int count2 = resultItems.size();
    for (int j = 0; j < count2; j++){
      thisitem = (DataItem)resultItems.get (j);
      if (thisitem.getUsage() != DataItemActionType.USAGE_DETAIL){
        returnValue = false;
        break;
      }
    }
    return returnValue;
    
  }
  
  private boolean getHasMeasuresOnRow(){
    boolean measuresOnRow = false;
    model = getModel();
    if (model == null)
    return measuresOnRow;
    
    // This cast assumes the model is a BusinessQueryProviderInterface, and any other model type
    // throws ClassCastException.
    BusinessQueryProviderInterface bqpinterface = (BusinessQueryProviderInterface)model;
    BusinessQuery bquery = bqpinterface.getBusinessQuery();
    List resultItems = bquery.getResultItems();
    
    Iterator iter = resultItems.iterator();
    while (iter.hasNext()){
      DataItem dataItem = (DataItem)iter.next();
      if (dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE)){
        try {
          if (bquery.getResultItemRole(dataItem).equals(Role.ROW)){
            measuresOnRow = true;
            break;
          }
        } catch (MetadataException e) {
          throw new UncheckedException(e, null);
        }
      }    
    }
    return measuresOnRow;
  }
  
  /**
   * Builds a format based on existing metadata properties within a SemanticOnlyDatasetQuery.
   */
  private void forceFormat(CalculatedItemInterface calculatedItem){
    if (calculatedItem.getFormat() == null){
      // Any expression containing a division gets BEST12.2 when no format was given; percent
      // change time functions get PERCENT10.2; otherwise the format stays null.
      if (calculatedItem.getExpression().indexOf("/") != -1){
        calculatedItem.setFormat("BEST12.2");
      }
      else if (calculatedItem instanceof CalculatedItemV2Interface) {
  		String function = ((CalculatedItemV2Interface) calculatedItem).getTimeFunction();
  		if (("PERCENTCHANGE_PREVIOUS_YEAR".equals(function)) || ("PERCENTCHANGE_PREVIOUS_PERIOD".equals(function))){
  			calculatedItem.setFormat("PERCENT10.2");
  		}
      }
    }
  }
  
	private void dumpBusinessQuery(BusinessQuery bquery) {
	}
  
  private void dumpCalculatedItemList() {
  }

  private void dumpEventInfo(String caller) {
  }
  
  private void dumpInvalidItemList() {
  }

  public String getFormatEntry() {
    return formatEntry;
  }

  public void setFormatEntry(String formatEntry) {
    this.formatEntry = formatEntry;
  }

  /**
   * Called by cleanUp() when the command has been canceled.
   */
  public void cancel(Object object) {
    super.cancel(object);
	closeSelector();
  }
  
  static Class loadClass(String paramString) {
		try {
			return Class.forName(paramString);
		} catch (ClassNotFoundException ex) {
			// A missing class is thrown as an Error with the original exception kept as its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
	}
}
