package com.ralnoro.prompts.valueprovider.dynamic.iq;

import com.ralnoro.MissingValues;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesFactory;
import com.ralnoro.iquery.dataservices.PossibleFilterValue;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.LookupByDataItem;
import com.ralnoro.iquery.metadata.business.LookupNotAllowed;
import com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.prompts.DynamicPromptValueContextInterface;
import com.ralnoro.prompts.PromptViewInterface;
import com.ralnoro.prompts.valueprovider.dynamic.DataProviderUtil;
import com.ralnoro.storage.exception.ServerConnectionException;
import com.ralnoro.storage.valueprovider.AllowUserValuesInterface;
import com.ralnoro.storage.valueprovider.SearchCriteria;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueType;
import com.ralnoro.util.ListFactory;
import com.ralnoro.util.ValueItem;
import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.RelatedObjectListsHolder;
import com.ralnoro.util.xmlpersist.XmlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Relational value provider that lists the possible filter values of a business data item as
 * ValueItem entries of formatted label and unformatted value, with optional reflexive filtering,
 * paging and unwrapping.
 */
public class IQRelationalDataItemValueProvider extends BaseRelationalDataItemValueProvider implements AllowUserValuesInterface {
 
  private static final long serialVersionUID = -5076728818745256045L;

  private Governing governing;
  private boolean honorFilters;
  private boolean ignoreFormattingForced;
  private int dataToReturn; 
  private boolean unwrapValues;
  /**
   * Detail level passed to getDetailMessage when converting service and metadata exceptions.
   */
  private int exceptionFlag = 1;
 
  /**
   * Default constructor.
   * All attributes should be set via the respective setters.
   */
  public IQRelationalDataItemValueProvider()
  {
    // Defaults: filters honored, forced formatting not ignored, and dataToReturn 3, meaning both
    // formatted and unformatted values.
    this(null, null, true, false, 3);
  }
  
  public IQRelationalDataItemValueProvider(final DataItem dataItem)
  {
    this(dataItem, null, true, false, 3);
  }
 
  /**
   * Parameterized constructor.
   * 
   * @param valueDataItem The DataItem whose values are to be used for the prompt.
   * @param honorFilters If true, only possible filter values that are valid (filters constrain reflexively) should be returned. If false, all possible values
   * should be returned (filters don't constrain reflexively)
   * @param governing used by the relational data item value provider.
   * @param ignoreFormattingForced If false, when the value data item has its formatting forced; then,
   *  if {@code honorFilters} is true, only the formatted possible values will be returned; if {@code honorFilters} is false,
   *  only the unformatted possible values will be returned.
   *  If true, when the value data item has its formatting forced, 
   *  then both the formatted and unformatted possible values will be returned regardless of {@code honorFilters}
   * @param dataToReturn  The type of data that should be returned: 1 (formatted), 
   *     2 (unformatted) or 3 (both)
   */
  public IQRelationalDataItemValueProvider(final DataItem valueDataItem, final Governing governing, 
      final boolean honorFilters, final boolean ignoreFormattingForced, final int dataToReturn)
  {
    this(valueDataItem,governing,honorFilters,ignoreFormattingForced,dataToReturn, false);
  }
  
  /**
   * Parameterized constructor.
   * 
   * @param valueDataItem The DataItem whose values are to be used for the prompt.
   * @param honorFilters If true, only possible filter values that are valid (filters constrain reflexively) should be returned. If false, all possible values
   * should be returned (filters don't constrain reflexively)
   * @param governing used by the relational data item value provider.
   * @param ignoreFormattingForced If false, when the value data item has its formatting forced; then,
   *  if {@code honorFilters} is true, only the formatted possible values will be returned; if {@code honorFilters} is false,
   *  only the unformatted possible values will be returned.
   *  If true, when the value data item has its formatting forced, 
   *  then both the formatted and unformatted possible values will be returned regardless of {@code honorFilters}
   * @param dataToReturn  The type of data that should be returned: 1 (formatted), 
   *     2 (unformatted) or 3 (both)
   * @param unwrapValues if true, constant, time and string expressions are unwrapped to their plain values
   *     and missing values are returned as {@link MissingValues}.
   */
  @SuppressWarnings("boxing")
  public IQRelationalDataItemValueProvider(final DataItem valueDataItem, final Governing governing, 
      final boolean honorFilters, final boolean ignoreFormattingForced, final int dataToReturn, final boolean unwrapValues)
  {
    setDataItem(valueDataItem);
    // The data type is cleared here; setDataItem above has already reset governing to null.
    this.dataType = null;
    
    this.governing = governing;
    this.honorFilters = honorFilters;
    this.ignoreFormattingForced = ignoreFormattingForced;
    this.dataToReturn = dataToReturn;
    this.unwrapValues = unwrapValues;
    setThreshold(DataProviderUtil.DEFAULT_RELATIONAL_THRESHOLD);
  }
  
  
  /**
   * @return true if honorFilters is true
   */
  @SuppressWarnings("boxing")
  public boolean getHonorFilters()
  {
    return honorFilters;
  }
  
  /**
   * @param honorFilters If true, only possible filter values that are valid (filters constrain reflexively) should be returned. If false, all possible values
   * should be returned (filters don't constrain reflexively)
   */
  @SuppressWarnings("boxing")
  public void setHonorFilters(final boolean honorFilters)
  {
    this.honorFilters = honorFilters;
  }

  /**
   * @param ignoreFormattingForced If false, when the value data item has its formatting forced; then,
   *  if {@code honorFilters} is true, only the formatted possible values will be returned; if {@code honorFilters} is false,
   *  only the unformatted possible values will be returned.
   *  If true, when the value data item has its formatting forced, 
   *  then both the formatted and unformatted possible values will be returned regardless of {@code honorFilters}
   */
  public void setIgnoreFormattingForced(final boolean ignoreFormattingForced) {
    this.ignoreFormattingForced = ignoreFormattingForced;
  }
  
  /**
   * @return If false, when the value data item has its formatting forced; 
   * only the formatted possible values will be returned
   */
  @SuppressWarnings("boxing")
  public boolean getIgnoreFormattingForced()
  {
    return ignoreFormattingForced;
  }

  /**
   * @param dataToReturn  The type of data that should be returned: 1 (formatted), 
   *     2 (unformatted) or 3 (both)
   */
  public void setDataToReturn(final int dataToReturn) {
    this.dataToReturn = dataToReturn;
  }
  
  /**
   * @return dataToReturn  The type of data that should be returned: 1 (formatted), 
   *         2 (unformatted) or 3 (both)
   */
  public int getDataToReturn() {
    return dataToReturn;
  }

  public boolean isUnwrapValues() {
    return unwrapValues;
  }
  
  public void setUnwrapValues(final boolean unwrapValues) {
    this.unwrapValues = unwrapValues;
  }
  
  @Override
  public boolean isSearchable(final Locale locale,
      final DynamicPromptValueContextInterface dynamicPromptValueContext)
      throws ValueProviderException
  {
    final boolean isSearchable;
    final DataItem di;
    // Search is offered only when filters are honored and the item is looked up by a data item; in
    // every other case it is always false without asking the superclass.
    if (getHonorFilters()
        && ((di = getDataItemFromID()) != null)
        && (di.getLookupType() instanceof LookupByDataItem))
    {
      isSearchable = super.isSearchable(locale, dynamicPromptValueContext);
    }
    else
    {
      isSearchable = false;
    }
    return isSearchable;
  }
  
  @Override
  public boolean isSearchable() throws ValueProviderException {
    final boolean isSearchable;
    final DataItem di;
    if (getHonorFilters()
        && ((di = getDataItemFromID()) != null)
        && (di.getLookupType() instanceof LookupByDataItem))
    {
      isSearchable = super.isSearchable();
    }
    else
    {
      isSearchable = false;
    }
    return isSearchable;
  }
  
  /**
   * Whether the value provider allows entry of values other than by picking from the list (LookupNotAllowed).
   * @return true if allow user values
   */
  @Override
  public boolean isAllowUserValues() {
    // LookupNotAllowed means values cannot be picked from a list, so free entry must be allowed. A
    // null data item gives false.
    if (getDataItem() != null && getDataItem().getLookupType() instanceof LookupNotAllowed)
      return true;
    return false;
  }

  

  public void setDataItem(final DataItem di) {
    super.setDataItem(di);
    // Dropping governing makes the next server query build a new one from the new item's business
    // model.
    governing = null; // to get the optimal one for new data item
  }
  
 
  /**
   * If honorFilters is set to true, the prompt is dependent on any prompt that appears in the selected dataItem's business model filters.
   */
  @Override
  public Collection getDependentPrompts(final Locale locale,
      final DynamicPromptValueContextInterface dynamicPromptValueContext)
  {
    final List dependentPrompts = new LinkedList();
    
    if (honorFilters)
    {
      try
      {
        // The inherited filter list is reset on each call so that prompts from an earlier call do
        // not build up.
        allFilterList = new ArrayList();
        
        addBusinessQueryPrompts(dependentPrompts, dynamicPromptValueContext);
      } 
      catch (final ServerConnectionException se)
      {
        
      }
    }
    
    return dependentPrompts;
  }  
  
  private void addBusinessQueryPrompts(final List dependentPrompts, final DynamicPromptValueContextInterface dynamicPromptValueContext) throws ServerConnectionException {
    if (getDataItem() == null)
      return;
    BusinessModel businessModel = getDataItem().getBusinessModel();
    if(businessModel instanceof BusinessQuery)
    {
      // Only items in a BusinessQuery contribute, and the prompts come from the parent query's
      // effective filters.
      BusinessQuery parentQuery = ((BusinessQuery)businessModel).getParentQuery();
      List parentFilters = parentQuery.getEffectiveFilters();
      addFilterPrompts(parentFilters, dependentPrompts, dynamicPromptValueContext);
    }
  }

  @Override
  @SuppressWarnings("boxing")
  protected boolean isFormattedSearch()
  {
    // search used when formatted ie dataToReturn == 3 or 1, when looking only at unformatted dataToReturn == 2
    // only the formatted values are used for search when both formatted and unformatted values are being returned 
    boolean isFormattedSearch = false;
    if (dataToReturn == 3 || dataToReturn == 1)
      isFormattedSearch = true;
    
    return isFormattedSearch;
  }

  @Override
  protected Object getValues(final Locale locale,
      final PromptViewInterface promptView,
      final DynamicPromptValueContextInterface dynamicPromptValueContext,
      final ValueType returnType, final SearchCriteria searchCriteria,
      final int fromRow, final int noOfRows) throws ValueProviderException {

    return getValues(locale, dynamicPromptValueContext, returnType, searchCriteria, fromRow, noOfRows);
  }  
  
  protected Object getValues(final Locale locale,
      final DynamicPromptValueContextInterface dynamicPromptValueContext,
      final ValueType returnType, final SearchCriteria searchCriteria,
      final int fromRow, final int noOfRows) throws ValueProviderException
  {
    final Object result;
    // Only LIST and TREETHENLIST are supported; any other return type throws.
    if (returnType == ValueType.LIST
        || returnType == ValueType.TREETHENLIST)
    {
      result = getValuesAsList(locale, dynamicPromptValueContext, searchCriteria, fromRow, noOfRows);
    }
    else
    {
      throw new ValueProviderException(RB.getStringResource("IQRelationalDataItemValueProvider.invalidReturnTypeError.txt"));
    }
    return result;
  }
    
  protected Object getValuesAsList(final Locale locale, final DynamicPromptValueContextInterface dynamicPromptValueContext,
            final SearchCriteria searchCriteria, final int fromRow, final int noOfRows)
            throws ValueProviderException
  {    
    Object[] searchResults = EMPTY_VALUEITEM_ARRAY;

    DataSelection dataSelection = null;
    
    try
    {
      
      // The temporary selection is always disposed in the finally block, even when building the
      // query or reading the server fails.
      dataSelection = DataSelectionFactory.newDataSelection(getDataItemFromID().getBusinessModel());
      
      DataItem di = createQueryItem(dataSelection, searchCriteria);

      searchResults = getValuesFromServer(locale, di, fromRow, noOfRows);
    }
    finally
    {
      if (dataSelection != null)
      {
        dataSelection.dispose();
        dataSelection = null;
      }
    }
    
    // The result is a fixed-size view over the array, so elements cannot be added or removed.
    return Arrays.asList(searchResults);
    
  }

  private DataItem createQueryItem(final DataSelection dataSelection, final SearchCriteria searchCriteria)
        throws ValueProviderException
  {
    try
    {
      final List effectiveFilters = new ArrayList(2);
      FilterItem searchFilter;
   
      DataItem di = getDataItemFromID();
      
      // With filters honored and no search criteria, the original item is queried directly and no
      // selection filters are set. Without honored filters, a reference to the item is always
      // added to the selection instead.
      if (getHonorFilters())
      {
        if (searchCriteria != null)
        {
          searchFilter = buildSearchFilter(dataSelection, searchCriteria);
          
          dataSelection.addBusinessItem(searchFilter);
          effectiveFilters.add(searchFilter);
          // The search filter is added to the selection before the reference to the item that it
          // constrains.
          di = dataSelection.newDataItemReference(di);
          
          dataSelection.addBusinessItem(di);
        }
        
        if (!effectiveFilters.isEmpty())
        {
          dataSelection.setFilters(effectiveFilters);
        }
        
      }
      else
      {
        di = dataSelection.newDataItemReference(di);
        
        dataSelection.addBusinessItem(di);
        
      }
      
      return di;
      
    }
    catch (final MetadataException e)
    {
      final ValueProviderException vpe = new ValueProviderException(getReasonsMessage(e.getReasons()));
      vpe.initCause(e);
      throw vpe;
    }
  }  
 
  @SuppressWarnings("boxing")
  protected Object[] getValuesFromServer(final Locale locale, final DataItem dataItem, final int startKey, final int count)
            throws ValueProviderException
  {
    try
    {
      final DataItem di = dataItem;
      
      if (!di.isUsableInQuery())
      {
        throw new ValueProviderException(getReasonsMessage(di.getReasonsUnusable()));
      }

      final IQDataServices iqDataServices = IQDataServicesFactory.newService();
      
      if (governing == null)
      {
        governing = di.getBusinessModel().newGoverning();
      }

      // Asks for only the rows up to the end of the requested page, for example startKey 20 and
      // count 10 gives 30. A count of zero or less is passed unchanged.
      governing.setOutputObservations((count > 0 ? startKey + count : count));// optimize number of rows returned.
     
      List l = iqDataServices.getPossibleFilterValues(di, governing, honorFilters, ignoreFormattingForced, dataToReturn);
      
      int size = l.size();
      // With count 10, startKey 20 and 30 rows fetched, numRowsToReturn is 30 and returnSize is
      // 30-20 = 10, so rows 20 to 29 are read. A count of zero or less means all rows from
      // startKey.
      int numRowsToReturn = count > 0 ? Math.min(size, startKey + count) : size;   
      int returnSize = Math.max(numRowsToReturn - startKey, 0);        
      final List returnList = ListFactory.newList(returnSize);
      
      for (int i=startKey; i < startKey + returnSize; i++)
      {
        final PossibleFilterValue pf = (PossibleFilterValue)l.get(i);
        String label = pf.getFormatted();
        Object unformattedValue = pf.getUnformatted();           
        
        // a missing constant is shown with its display string and returned as MissingValues when unwrapping
        boolean wasNull = false;
        MissingValues mv = null;
        // Only ConstantExpression missing values are turned into MissingValues, and only when
        // unwrapping is on. Their label is then replaced by the locale display string of the
        // missing value.
        if (isUnwrapValues() && unformattedValue instanceof ConstantExpression
            && ((ConstantExpression)unformattedValue).isMissing())
        {
          wasNull = true;
          mv = MissingValues.get(((ConstantExpressionInterface)unformattedValue).getValue());
        }
        if (wasNull) {
          label = MissingValues.toDisplayString(mv, locale);
        }
        
        // Unwrapping turns constant, time and string expressions into their plain Java values.
        // Other types are kept as they are.
        if (isUnwrapValues())
        {
          if (wasNull) {
            unformattedValue = mv;
          } else if (unformattedValue instanceof ConstantExpressionInterface){
            unformattedValue = ((ConstantExpressionInterface)unformattedValue).getValue();
          } else if (unformattedValue instanceof AbstractTimeValueExpression) {
            unformattedValue = ((AbstractTimeValueExpression)unformattedValue).getValue();
          } else if (unformattedValue instanceof StringExpression) {
            unformattedValue = ((StringExpression)unformattedValue).getText();
          } 
        }          
        
        // Trimming runs after unwrapping, so only values that are then Strings are trimmed.
        if (isTrimLabels() && label != null) {
          label = label.trim();
        }
        if (unformattedValue instanceof String && isTrimValues()) {
          unformattedValue = ((String)unformattedValue).trim();
        }
              
        returnList.add(new ValueItem(label, unformattedValue));
      }

      return returnList.toArray(EMPTY_VALUEITEM_ARRAY);
    }
    catch (final DataServicesException de)
    {
      throw new ValueProviderException(de, de.getDetailMessage(locale, exceptionFlag));
    }
    catch (final MetadataException de)
    {
      throw new ValueProviderException(de, de.getDetailMessage(locale, exceptionFlag));
    }
  }
  
  @Override
  public void consumeRelatedObjects(final RelatedObjectListsHolder roHolder) throws SAXException {
    super.consumeRelatedObjects(roHolder);
  }
  
  @Override
  public void consumeAttributes(final AttributesProvider provider) {
    
    super.consumeAttributes(provider);

    setIgnoreFormattingForced(provider.consumeBooleanAttr("ignoreFormattingForced", false));
    // The attribute name "honorFitlers" must stay as it is and must match writeDefinition, or
    // stored definitions will not read back. Here a missing attribute defaults to false, while the
    // constructors default to true.
    setHonorFilters(provider.consumeBooleanAttr("honorFitlers", false));
    setDataToReturn(provider.consumeIntAttr("dataToReturn", 3));
    setUnwrapValues(provider.consumeBooleanAttr("unwrapValues", false));
  }
  
  @Override
  @SuppressWarnings("boxing")
  protected void writeDefinition(final Element element, final PromptsWritingContext writingContext)
      throws BackingStoreException
  {
    super.writeDefinition(element, writingContext);
    XmlUtil.setBooleanAttr(element, "ignoreFormattingForced", getIgnoreFormattingForced(), false);
    XmlUtil.setBooleanAttr(element, "honorFitlers", getHonorFilters(), false);
    // Each default passed here matches the one used in consumeAttributes, which lets default
    // values be left out of the XML and still read back the same.
    XmlUtil.setIntAttr(element, "dataToReturn", getDataToReturn(), 3);
    XmlUtil.setBooleanAttr(element, "unwrapValues", isUnwrapValues(), false);

  }
  
  public String getDefinitionElementName() {
    return "IQRelationalDataItemValueProvider";
  }
}
