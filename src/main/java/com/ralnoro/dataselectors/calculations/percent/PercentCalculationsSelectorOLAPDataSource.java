package com.ralnoro.dataselectors.calculations.percent;

import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class is the data source for the {@link PercentCalculationsSelector}.  
 *
 */
public class PercentCalculationsSelectorOLAPDataSource extends PercentCalculationsSelectorDataSource {
  
  /**
   * This hides the parent's RB_KEY, so lookups made in this class use the OLAP prefix; methods
   * inherited from the parent still use the parent prefix.
   */
  private static final String RB_KEY = "PercentCalculationsSelectorOLAPDataSource.";

  /**
   * Constructs a new PercentCalculationsSelectorOLAPDataSource.  This must be
   * passed to the {@link PercentCalculationSelector} so it can retrieve 
   * the available numerators, denominators, and percent calculations defined
   * for the IQ model loaded into the LQD.
   */
  public PercentCalculationsSelectorOLAPDataSource() {
    this(null);
  }
  
  /**
   * Constructs a new PercentCalculationsSelectorOLAPDataSource over the given model.
   * 
   * @param model the IQ Analytical Model on which this Data Source should be defined.
   */
  public PercentCalculationsSelectorOLAPDataSource(BusinessQueryProviderInterface model) {
    // Calls setModel directly instead of super(model); the parent's no-argument constructor runs
    // first and sets the model to null, and this call then replaces it.
    setModel(model);
  }

  
  /**
   * Is this an OLAP data source?
   * 
   */
  public boolean isOLAP() {
    return true;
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
    
    // If the business query is not a DataSelection, an empty map is returned rather than an error.
    if (model.getBusinessQuery() instanceof DataSelection) {
      DataSelection dataSelection = (DataSelection)model.getBusinessQuery();
      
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
    
    //If dataItem is not a measure, it may not serve as the numerator of a % calculation
    if (! dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE))
      return false;
    
    //A FractionOfTotalExpression may not serve as the numerator for another derived % computation
    if (dataItem.getExpression() instanceof FractionOfTotalExpression)
      return false;
    
    //The resulting dataItem may not be PAGE, BACKGROUND, or HIDDEN
    try {
      // If the role cannot be read, the exception is swallowed and the item is treated as a valid
      // numerator.
      Role itemRole = dataSelection.getResultItemRole(dataItem);
      // Measures placed in these roles are left out of the numerator list.
      if (itemRole.equals(Role.BACKGROUND) || itemRole.equals(Role.HIDDEN) || itemRole.equals(Role.PAGE))
      return false;
    } catch (MetadataException me) {}

    return true;
  }

  /**
   * Gets the valid Denominators for the model.  Possible Denominators are a set of constants.
   * 
   * For an OLAP data source, there are the following as possible values:
   *  
   *   0 Is reserved internally to mean that the Denominator is a 
   *     particular DataItem (defined by a "column denominator")
   *   1 Grand total
   *   2 Row total
   *   3 Column total
   *   4 Row subtotals
   *   5 Column subtotals
   * 
   * Entries in the Map are keyed on these integers, and the Map values 
   * are the display values for these options. 
   *  
   * @return - map of denominators as integers to display labels
   */  
  public Map getDenominators() {
    //Map integer constants to labels
    Map denominators = new LinkedHashMap();
    
    BusinessQueryProviderInterface model = getModel();
    
    // Unlike the List version, this method throws when there is no model, even though the entries
    // below do not depend on the model.
    if (model == null)
      throw new IllegalStateException(RB.getStringResource(RB_KEY, "nullModel.txt", getLocale()));
    
    // Entries are added in the order 1, 2, 4, 3, 5 so that, in the LinkedHashMap, each row option
    // is followed by its column counterpart and the grand total comes first.
    denominators.put(new Integer(1), RB.getStringResource(RB_KEY, "grandTotal.txt", getLocale()));
    denominators.put(new Integer(2), RB.getStringResource(RB_KEY, "rowTotal.txt", getLocale()));
    denominators.put(new Integer(4), RB.getStringResource(RB_KEY, "rowSubtotals.txt", getLocale()));
    denominators.put(new Integer(3), RB.getStringResource(RB_KEY, "columnTotal.txt", getLocale()));
    denominators.put(new Integer(5), RB.getStringResource(RB_KEY, "columnSubtotals.txt", getLocale()));
    
    return denominators;
  }

  /**
   * Gets the resource key for the given denominator type constant.
   */
  protected String getResourceKeyForDenominatorType(int denominatorType) {
    // Type 0 and any unknown value fall through to the grand total key, so a DataItem denominator
    // label is never looked up here.
    if (denominatorType == 3)
      return "columnTotal.txt";
    else if (denominatorType == 5)
      return "columnSubtotals.txt";
    else if (denominatorType == 2)
      return "rowTotal.txt";
    else if (denominatorType == 4)
      return "rowSubtotals.txt";
    else 
      // Assume all other denominator types pertain to grandTotal string.
      return "grandTotal.txt";    
  }
}
