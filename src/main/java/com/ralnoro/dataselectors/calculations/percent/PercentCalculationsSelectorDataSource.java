package com.ralnoro.dataselectors.calculations.percent;

import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class is the data source for the {@link PercentCalculationsSelector}.  
 *
 */
public class PercentCalculationsSelectorDataSource implements PercentCalculationsSelectorDataSourceInterface {  
  /**
   * Prefix for resource lookups in this class; the OLAP subclass declares its own static RB_KEY,
   * which hides this field only in code compiled inside the subclass.
   */
  private String RB_KEY = "PercentCalculationsSelectorDataSource.";

  /**
   * Starts true so the first getFractionalItems call builds the list; every add, remove, update
   * and removeAll sets it back to true so the next call rebuilds.
   */
  private boolean dirty = true;  
  /**
   * Cached result of getFractionalItems, returned unchanged while dirty is false; null until the
   * first build.
   */
  private List currentState;
  private Locale locale;
  
  protected BusinessQueryProviderInterface model;
  
  /**
   * Constructs a new PercentCalculationsSelectorDataSource.  This must be
   * passed to the {@link PercentCalculationSelector} so it can retrieve 
   * the available numerators, denominators, and percent calculations defined
   * for the IQ model loaded into the LQD.
   */
  public PercentCalculationsSelectorDataSource() {
    this(null);
  }
  
  /**
   * Constructs a new PercentCalculationsSelectorDataSource over the given
   * model.
   * 
   * @param model    the BusinessQueryProviderInterface defining the IQ model.
   */
  public PercentCalculationsSelectorDataSource(BusinessQueryProviderInterface model) {
    setModel(model);
  }
   
  /**
   * Sets the model on which this Data Source is defined.
   * 
   * @param model    the BusinessQueryProviderInterface defining the IQ model.
   */
  protected void setModel(BusinessQueryProviderInterface model) {
    this.model = model;
  }

  /**
   * Returns the model over which this Data Source is defined.
   */
  protected BusinessQueryProviderInterface getModel() {
    return model;
  }

  /**
   * Is this an OLAP data source?
   * 
   */
  public boolean isOLAP() {
    return false;
  }

  /**
   * Gets the Numerators for the model.  Potential numerators are the 
   * measure items currently defined in the data pattern and result set.  
   * (Derived measures are also permitted.) 
   * @return - map of numerators as data item ids to labels
   */  
  public Map getNumerators() {
    //Map model ids to labels
    Map numerators = new LinkedHashMap();
    Iterator dataItemIterator;
    DataItem dataItem;
    
    BusinessQueryProviderInterface model = getModel();
    
    if (model == null)
      throw new IllegalStateException(RB.getStringResource(RB_KEY, "nullModel.txt", getLocale()));
    
    if (model.getBusinessQuery() instanceof DataSelection) {
      DataSelection dataSelection = (DataSelection)model.getBusinessQuery();
      
      // Only result items are offered, not every business item in the model, so numerators are
      // limited to what the query currently returns.
      for (dataItemIterator = dataSelection.getResultItems().iterator(); dataItemIterator.hasNext();) {
        dataItem = (DataItem)dataItemIterator.next();
        
        if (isValidNumerator(dataItem, dataSelection))
          numerators.put(dataItem.getIntraModelID(), dataItem.getLabel());     
      }
    }
    
    return numerators;
  }

  /**
   * Determine if it is valid for a given source DataItem to serve as the 
   * numerator derivation for a % computation.
   *
   */
  public static boolean isValidNumerator(DataItem dataItem, DataSelection dataSelection) {
    
    //If dataItem is not a summarizable measure, it may not serve as the 
    //numerator of a % calculation
    if (!DataRetrievalUtil.isItemToSummarize(dataItem))
      return false;
    
    //A FractionOfTotalExpression may not serve as the numerator for 
    //another derived % computation
    if (dataItem.getExpression() instanceof FractionOfTotalExpression)
      return false;

    return true;
  }

  /**
   * Gets the valid Denominators for the model.  Possible Denominators are a set of constants.
   * 
   * For a List data source, there is only one possible Denominator:  a column
   * percentage.  Entries in the Map are keyed on integers to distinguish the
   * options, but this is unimportant for a List model.  The Map value is the 
   * display value for the Denominator option.
   *  
   * @return - map of denominators as integers to display labels
   */  
  public Map getDenominators() {
    //Map integer constants to labels
    Map denominators = new LinkedHashMap();
         
    //For a List model, there is only one option for the Denominator.
    denominators.put(new Integer(1), RB.getStringResource(RB_KEY, "columnTotal.txt", getLocale()));

    return denominators;
  }

  /**
   * Gets the set of FractionalItems that have been define in the PERCENT calculation selector.
   * 
   * The only items of interest for this method are Data Items that have a 
   * FractionOfTotalExpression for their expression.
   * 
   * @return - List of FractionalItemInfo objects
   */  
  public List getFractionalItems() {
    // Changes made to the model by other code are not seen until one of the mutators here sets
    // dirty again.
    if (! dirty)
      return currentState;
    
    BusinessQueryProviderInterface locModel = getModel();

    if (locModel == null)
      throw new IllegalStateException(RB.getStringResource(RB_KEY, "nullModel.txt", getLocale()));

    // A fresh list is made rather than cleared, so a list handed out by an earlier call keeps its
    // old contents.
    currentState = new ArrayList();
    
    // The class object is looked up once by name and kept in the static dataItemClass; later calls
    // reuse it.
    Iterator dataItemIterator = locModel.getBusinessQuery().getBusinessModel().getObjects(true,
        dataItemClass == null ? (dataItemClass = loadClass("com.ralnoro.iquery.metadata.business.DataItem")) : dataItemClass).iterator();
    while (dataItemIterator.hasNext()) {
      DataItem dataItem = (DataItem)dataItemIterator.next();
      if (dataItem.getExpression() instanceof FractionOfTotalExpression)
        currentState.add(createFractionalItemInfo(dataItem));
    }
    
    // Cleared only after the whole scan succeeds; if any step above throws, dirty stays true and
    // the next call starts the scan again.
    dirty = false;
    
    return currentState;
  }

  /**
   * Creates a FractionalItemInfo object from the information stored for the given DataItem
   * in the IQ model.  Called internally by getFractionalItems().  Subclasses may
   * override getResourceKeyForDenominatorType() to change the resource key for
   * denominator strings.
   */
  protected FractionalItemInfo createFractionalItemInfo(DataItem dataItem) {    
    if (dataItem == null)
      return null;
    
    //Get info from the percent dataItem
    FractionalItemInfo itemInfo = new FractionalItemInfo();
    itemInfo.setId(dataItem.getIntraModelID());
    itemInfo.setLabel(dataItem.getLabel());

    //Get info from the expression
    FractionOfTotalExpression expression = (FractionOfTotalExpression)dataItem.getExpression();
    
    //Set the numerator info
    itemInfo.setNumeratorId(expression.getNumerator().getIntraModelID());
    itemInfo.setNumeratorLabel(expression.getNumerator().getLabel());
    
    //Set the denominator info
    DataItem denominator = expression.getDenominator();
    // A DataItem denominator takes precedence: the type is forced to 0 and the stored denominator
    // type is ignored.
    if (denominator != null) {
      // denominator type 0 is reserved to mean DataItem (defined by column Denominators)
      itemInfo.setDenominatorId(denominator.getIntraModelID());
      itemInfo.setDenominatorLabel(denominator.getLabel());
      itemInfo.setDenominatorType(0);
    } else {      
      // With no DataItem denominator, the label comes from the resource key for the stored type;
      // in this class every type maps to the column total label.
      int denominatorType = expression.getDenominatorType();
      itemInfo.setDenominatorType(denominatorType);
      itemInfo.setDenominatorLabel(RB.getStringResource(RB_KEY, getResourceKeyForDenominatorType(denominatorType), getLocale()));
    } 
    return itemInfo;
  }
  
  /**
   * Gets the resource key for the given denominator type constant.  For a
   * List model, there is only one type allowed, so there is one possible 
   * resource key to return.
   */
  protected String getResourceKeyForDenominatorType(int denominatorType) {
    return "columnTotal.txt";
  }
  
  /**
   * Removes the fraction of total item passed in from the DataSelection.
   *
   */
  public void removeItem(FractionalItemInfo item) {
    // Marked dirty before the null and type checks, so even a call that throws forces the cached
    // list to be rebuilt.
    dirty = true;

    BusinessQueryProviderInterface locModel = getModel();

    if (locModel == null) 
      throw new IllegalStateException(RB.getStringResource(RB_KEY, "nullModel.txt", getLocale()));

    BusinessQuery businessQuery = locModel.getBusinessQuery();
      
    if (! (businessQuery instanceof DataSelection))
      throw new IllegalStateException(RB.getStringResource(RB_KEY, "invalidModel.txt", getLocale()));

    DataSelection dataSelection = (DataSelection)businessQuery;
    
    try {
      List dataItems = locModel.getBusinessQuery().getBusinessModel().getObjects(true,
          dataItemClass == null ? (dataItemClass = loadClass("com.ralnoro.iquery.metadata.business.DataItem")) : dataItemClass);
      // If no item has this id, null is passed on to the DataSelection removal calls.
      DataItem dataItem = getDataItem(dataItems, item.getId());
      
      // Remove DataItem from the DataSelection.
      dataSelection.removeResultItem(dataItem);  
      dataSelection.removeBusinessItem(dataItem);
    } catch (MetadataException me) {
      throw new RuntimeException(me);
    }  
  }
  
  /**
   * Handles adding the item passed in from the data source.
   *
   */
  public void addItem(FractionalItemInfo item) {
    dirty = true;

    BusinessQueryProviderInterface locModel = getModel();

    if (locModel == null) 
      throw new IllegalStateException(RB.getStringResource(RB_KEY, "nullModel.txt", getLocale()));
  
    try {
      List dataItems = locModel.getBusinessQuery().getBusinessModel().getObjects(true,
          dataItemClass == null ? (dataItemClass = loadClass("com.ralnoro.iquery.metadata.business.DataItem")) : dataItemClass);
      DataItem numeratorItem = getDataItem(dataItems, item.getNumeratorId());
      // Always null here, so a new item created through addItem never gets a DataItem denominator;
      // only the type from the item info is used.
      DataItem denominatorItem = null;
      int denominatorType = item.getDenominatorType();
    
      // Handle adding items with any kind of denominator (AXIS, etc. etc.)
      addFractionOfTotalItem(numeratorItem, denominatorItem, denominatorType, item.getLabel());
        
    } catch (MetadataException me) {
      throw new RuntimeException(me);
    }
    
  }
  
  /**
   * Handles updating the item passed in from the data source.
   *
   */
  public void updateItem(FractionalItemInfo oldItem, FractionalItemInfo newItem) {
     dirty = true;

     BusinessQueryProviderInterface locModel = getModel();

     if (locModel == null) 
       throw new IllegalStateException(RB.getStringResource(RB_KEY, "nullModel.txt", getLocale()));
   
     try {
         List dataItems = locModel.getBusinessQuery().getBusinessModel().getObjects(true,
             dataItemClass == null ? (dataItemClass = loadClass("com.ralnoro.iquery.metadata.business.DataItem")) : dataItemClass);
         DataItem dataItemToUpdate = getDataItem(dataItems, oldItem.getId());
        
         // Set new name into dataItem.
         dataItemToUpdate.setLabel(newItem.getLabel());    
     } catch (MetadataException me) {
       throw new RuntimeException(me);
     }   
  }

  /**
   * Removes all fraction of total items from the DataSelection.
   *
   */
  public void removeAllItems() {
    dirty = true;
    
    BusinessQueryProviderInterface locModel = getModel();

    if (locModel == null) 
      throw new IllegalStateException(RB.getStringResource(RB_KEY, "nullModel.txt", getLocale()));
    
    BusinessQuery businessQuery = locModel.getBusinessQuery();
      
    if (! (businessQuery instanceof DataSelection))
      throw new IllegalStateException(RB.getStringResource(RB_KEY, "invalidModel.txt", getLocale()));

    DataSelection dataSelection = (DataSelection)businessQuery;
    
    // Every DataItem in the business model is scanned, not just the result items, so fraction
    // items that are not currently in the result set are removed too.
    List dataItems = locModel.getBusinessQuery().getBusinessModel().getObjects(true,
        dataItemClass == null ? (dataItemClass = loadClass("com.ralnoro.iquery.metadata.business.DataItem")) : dataItemClass);
    Iterator dataItemIterator = dataItems.iterator();
    
    while (dataItemIterator.hasNext()) {
      DataItem dataItem = (DataItem)dataItemIterator.next();
      if (dataItem.getExpression() instanceof FractionOfTotalExpression) {
        try {
          // Remove DataItem from the DataSelection.
          dataSelection.removeResultItem(dataItem);  
          dataSelection.removeBusinessItem(dataItem);
        } catch (MetadataException me) {
          throw new RuntimeException(me);
        }
      }
    } 
  }
  
  /**
   * Pushes the current business query back to the provider; edits made by the add, remove and
   * update methods are made directly on the query object, and this call refreshes it.
   */
  public void commit() {
    BusinessQueryProviderInterface locModel = getModel();

    if (locModel == null) 
      throw new IllegalStateException(RB.getStringResource(RB_KEY, "nullModel.txt", getLocale()));

    BusinessQuery bq = locModel.getBusinessQuery();

    try {
      locModel.refreshBusinessQuery(bq);
    } catch (IntelligentQueryException iqe) { 
      throw new RuntimeException(iqe);
    }
  }

  /**
   * Adds a FractionalItem based on numerator, total columns, type.
   * Adds the item to the BQ.  Returns the DataItem.
   * 
   */
  private DataItem addFractionOfTotalItem(DataItem numeratorMeasure, 
                                          DataItem denominatorCategory, 
                                          int denominatorType,
                                          String label)
                                          throws MetadataException {
    BusinessQueryProviderInterface model = getModel();

    if (model == null)
      throw new IllegalStateException(RB.getStringResource(RB_KEY, "nullModel.txt", getLocale()));
    
    BusinessQuery businessQuery = model.getBusinessQuery();
    
    if (! (businessQuery instanceof DataSelection))
      throw new IllegalStateException(RB.getStringResource(RB_KEY, "invalidModel.txt", getLocale()));

    DataSelection dataSelection = (DataSelection)businessQuery;
    
    // Only the OLAP data source turns on the totals the denominator needs; for a List the
    // denominator is always the column total, so no total type is changed.
    if (isOLAP())
      updateTotalTypes(dataSelection, denominatorType);
    
    // Create a new DataItem to represent the comparison item.
    DataItem dataItem = dataSelection.newDataItem();
    
    // Add the new DataItem to the DataSelection.
    dataSelection.addBusinessItem(dataItem);
    dataSelection.addResultItem(dataItem, businessQuery.getResultItemRole(numeratorMeasure));
    
    // Create the representative DataItemExpression object.
    FractionOfTotalExpression fractionExpression = new FractionOfTotalExpression();
    
    // Set the numerator on the DataItemExpression.
    fractionExpression.setNumerator(numeratorMeasure);    

    // Set the denominator selection on the fractionExpression.
    fractionExpression.setDenominatorType(denominatorType);
    dataItem.setExpression(fractionExpression);
   
    // Percent format, width 10 with 2 decimals; for example, 0.1234 is shown as 12.34%.
    dataItem.setFormat("PERCENT10.2");
    dataItem.setUsage(DataItemActionType.USAGE_AGGREGATE);

    //Set the label for the new item
    dataItem.setLabel(label);
    
    return dataItem;
  }

  /**
   * Turns on the totals needed by the given denominator type.
   * If the total type is currently NONE it is set to the total type the
   * denominator needs; if the other kind of total is already on, both are
   * kept on (ALLTOTAL).
   */
  private void updateTotalTypes(DataSelection dataSelection, int denominatorType) {
    // The total types are only ever widened. NONE becomes the needed kind, the other kind becomes
    // ALLTOTAL, and a total type that already covers the need is left as it is.
    try {
      //switch on the denominator type and update totals accordingly
      switch (denominatorType) {
      case 3 :
      case 2 : {
        Role role = denominatorType == 3 ? Role.ROW : Role.COLUMN;
        String totalType = dataSelection.getTotalType(role);            
        // These comparisons use equals, so they match any string with the same content as the
        // literal.
        if ("TOTAL_NONE".equals(totalType))
          dataSelection.setTotalType("AXISTOTAL", role);
        else if ("SUBTOTAL".equals(totalType))
          dataSelection.setTotalType("ALLTOTAL", role);
        break;
      }
      
      case 5 :
      case 4 : {
        Role role = denominatorType == 5 ? Role.ROW : Role.COLUMN;
        String totalType = dataSelection.getTotalType(role);            
        if ("TOTAL_NONE".equals(totalType))
          dataSelection.setTotalType("SUBTOTAL", role);
        else if ("AXISTOTAL".equals(totalType))
          dataSelection.setTotalType("ALLTOTAL", role);
        break;
      }
      
      // A grand total needs an axis total on both axes, so both the column and the row total types
      // are widened.
      case 1 : {
        // Grand total needs axis totals for both column and row; do column first...
        String totalType = dataSelection.getTotalType(Role.COLUMN);            
        if ("TOTAL_NONE".equals(totalType))
          dataSelection.setTotalType("AXISTOTAL", Role.COLUMN);
        else if ("SUBTOTAL".equals(totalType))
          dataSelection.setTotalType("ALLTOTAL", Role.COLUMN);
        
        // ... then row.
        totalType = dataSelection.getTotalType(Role.ROW);            
        if ("TOTAL_NONE".equals(totalType))
          dataSelection.setTotalType("AXISTOTAL", Role.ROW);
        else if ("SUBTOTAL".equals(totalType))
          dataSelection.setTotalType("ALLTOTAL", Role.ROW);
        break;
      }
      case 0 :
        // A DataItem denominator needs no updating of Total types.
      default :
        break;
      
      }
    } catch (MetadataException mde) {
      throw new RuntimeException(mde);
    }
  }

  /**
   * Finds the DataItem with the given ID in the given list.
   * 
   */
  private static DataItem getDataItem(List resultItems, String id) {
    
    // A null list or a null id gives null, the same result as when no item matches.
    if (resultItems == null || id == null)
      return null;
    
    for (Iterator resultItemIterator = resultItems.iterator(); resultItemIterator.hasNext();) {
      DataItem dataItem = (DataItem)resultItemIterator.next();
      // The first item whose id matches is returned; later duplicates are never reached.
      if (id.equals(dataItem.getIntraModelID()))
        return dataItem;
    }
    return null;
  }

  /**
   * Sets the Locale for the data source.
   * 
   * This Locale is used in retrieving an appropriate ResourceBundle from the 
   * RB (ResourceBundle cache) class.
   */
  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  /**
   * Gets the Locale for the data source.
   */
  public Locale getLocale() {
    return locale;
  }

  static Class dataItemClass;

  /**
   * A missing class becomes NoClassDefFoundError, with the ClassNotFoundException kept as its
   * cause.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException x) {
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(x);
    }
  }
}
