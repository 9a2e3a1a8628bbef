package com.ralnoro.prompts.valueprovider.dynamic.iq;

import com.ralnoro.MissingValues;
import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.datatypes.DateType;
import com.ralnoro.datatypes.StringType;
import com.ralnoro.datatypes.TimeStampType;
import com.ralnoro.datatypes.TimeType;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.dataretrieval.QueryConnectorInterface;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.models.CacheException;
import com.ralnoro.prompts.DataProviderInterface;
import com.ralnoro.prompts.DynamicPromptValueContextInterface;
import com.ralnoro.prompts.FindPromptValuesByPromptDefinitionIDVisitor;
import com.ralnoro.prompts.IQBasedPromptViewInterface;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.PromptViewInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.prompts.valueprovider.dynamic.DataProviderUtil;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.exception.ServerConnectionException;
import com.ralnoro.storage.simplesqlmodel.ColumnInfo;
import com.ralnoro.storage.simplesqlmodel.WhereClause;
import com.ralnoro.storage.valueprovider.SearchCriteria;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueType;
import com.ralnoro.util.ListFactory;
import com.ralnoro.util.Util;
import com.ralnoro.util.ValueItem;
import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.IntegratedWritingContext;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.RelatedObjectListsHolder;
import com.ralnoro.util.xmlpersist.XmlUtil;

import java.beans.PropertyChangeSupport;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.prefs.BackingStoreException;

import javax.swing.tree.TreeModel;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Returns a list of values based on an IQ data item.
 * This value provider specifies one iq data item to base
 * the values on. It supports execution and filters (custom
 * filters and prompt filters).  It uses variations of global
 * properties distinct, sort order and size to eliminate
 * duplicate values, return values in specified order, and limit
 * number of values returned.
 *
 */
public class RelationalDataItemValueProvider
   extends BaseRelationalDataItemValueProvider
{
   private static final long serialVersionUID = 8138022397671172447L;

   /**
    * Constant for sort order setting "Label_Value".
    * 
    */
   public static final String LABEL_VALUE = "Label_Value"; //Label_Value 

   /**
    * Constant for sort order setting "Value_Label".
    * 
    */
   public static final String VALUE_LABEL = "Value_Label"; //Value_Label 

   /**
    * Constant for sort order setting "Sort_First_None".
    * 
    */
   public static final String SORT_FIRST_NONE = "Sort_First_None";

   /**
    * Constant for sort order setting "Ascending".
    * 
    */
   public static final String SORT_ASCENDING = "Ascending";

   /**
    * Constant for sort order setting "Descending".
    * 
    */
   public static final String SORT_DESCENDING = "Descending";

   /**
    * Constant for sort order setting "None".
    * 
    */
   public static final String SORT_NONE = "None";

   /**
    * Constant for sort order setting "UNKNOWN".
    * 
    */
   public static final String SORT_UNKNOWN = "UNKNOWN";

   protected String valueFormatString; //Format definition for value

   private transient DataItem labelDataItem; //Data item used for labels

   protected String labelFormatString; //This is the format APPLIED to this or another data item

   protected boolean useValueAsLabel;

   protected boolean distinct; //return only distinct values

   protected String sortFirst; //value follows label or label follows value

   protected String sortOrder;

   private BusinessModel businessModel;

   private WhereClause whereClause;

   private String labelDataItemId;

   /**
    * <code>formattedLabels</code> Should the label values be returned
    * formatted or unformatted.
    * 
    */
   protected boolean formattedLabels;

   /**
    * <code>removeMissingValues</code> Should the missing/null values in
    * the data be removed when returning the data.
    * 
    */
   protected boolean removeMissingValues;

   /**
    * Constructor.  Creates a relational data item value
    * provider with null values.
    *
    */
   public RelationalDataItemValueProvider()
   {
      this(null, false, null);
   }

   /**
    * Constructor.  Creates a relational value provider
    * and sets the data item.
    * @param dataItem The data item to set.  Can be valid
    * relational item or expression.
    *
    */
   public RelationalDataItemValueProvider (DataItem dataItem)
   {
      this(dataItem, false, null);
   }

   /**
    * Constructor.  Creates a relational value provider
    * and sets the data item, format flag, and optional
    * format string.
    * @param dataItem The data item to set.
    * @param isFormatted Iff true, the values returned from this provider
    *    will be formatted
    * @param formatString The name of the format to be
    *   used when formatting the values returned by this provider
    *
    */
   public RelationalDataItemValueProvider (DataItem dataItem, boolean isFormatted, String formatString)
   {
      //Reject OLAP data items
      if (dataItem != null && dataItem.getStructure().isOLAP())
         throw new IllegalArgumentException(RB.getStringResource(
               "RelationalDataItemValueProvider.RelationalDataItemError.txt"));
      formattedLabels = false;
      setDataItem(dataItem);
      this.dataType = null;
      this.formattedValues = isFormatted;
      this.valueFormatString = formatString;
      setThreshold(DataProviderUtil.DEFAULT_RELATIONAL_THRESHOLD);
      this.distinct = true; //return distinct values
      this.sortFirst = SORT_FIRST_NONE;
      this.propertyChangeSupport = new PropertyChangeSupport(this);
   }

   /* (non-Javadoc)
    * @see com.ralnoro.prompts.valueprovider.dynamic.iq.BaseRelationalDataItemValueProvider#setDataItem(com.ralnoro.iquery.metadata.business.DataItem)
    */
   @Override
   public final void setDataItem(DataItem dataItem)
   {
      try
      {
         // The old value comes from getDataItemFromID. If that lookup fails, the new item is
         // still set, with no old value to report.
         DataItem oldValue = getDataItemFromID();
         if (oldValue != dataItem)
         {
            super.setDataItem(dataItem);
            propertyChangeSupport.firePropertyChange("dataItem", oldValue, dataItem);
         }
      }
      catch (ValueProviderException ve)
      {//nothing to compare to, set the new item anyway
         super.setDataItem(dataItem);
         propertyChangeSupport.firePropertyChange("dataItem", null, dataItem);
      }
   }

   /**
    * isAllowUserValues
    * 
    * @return true iff this prompt does not require a valid user entry
    */
   public boolean isAllowUserValues()
   {
      return false;
   }

   /**
    * Set an expression to be used as the data item of this value provider. Any data
    * item previously set will be replaced by this setting.

    * @param businessModel The business model from which to create the expression for
    *                    this data item.
    * @param expression An expression that creates the item for this value provider.
    */
   public void setDataItemExpression(BusinessModel businessModel, ExpressionInterface expression)
   {
      this.valueItemExpression = expression;
      this.businessModel = businessModel;
      setDataItem(null);
   }

   /**
    * Get the expression used to define this data item, if one has been set.
    * Otherwise <code>null</code> will be returned.
    *
    * @return The expression used for this data item or <code>null</code> if one is
    *         not set.
    */
   public ExpressionInterface getDataItemExpression()
   {
      return valueItemExpression;
   }

   /**
    * @return the business model used for the data item expression
    */
   protected BusinessModel getBusinessModel()
   {
      return businessModel;
   }

   /**
    * Sets whether to use distinct fetches.  This should be
    * backed up by a query property specification if DISTINCT
    * query property action is supported.  Changing it will
    * cause a property change event to fire.
    * @param isDistinct Iff true, use distinct fetches.
    *
    */
   public void setDistinct(boolean isDistinct)
   {
      boolean oldValue = distinct;
      if (Util.unequal(oldValue, isDistinct))
      {
         this.distinct = isDistinct;
         this.propertyChangeSupport.firePropertyChange("isDistinct", oldValue, isDistinct);
      }
   }

   /**
    * Returns whether to use distinct fetches from the
    * relational table.
    * @return true if distinct fetches will be performed.
    *
    */
   public boolean isDistinct()
   {
      return distinct;
   }

   /**
    * Sets the format to be used by this value provider.  Changing existing
    * value causes property change event.
    * @param formatString String name of the format (must be a valid IQ
    *  string format name)
    * @see java.beans.PropertyChangeEvent
    *
    */
   public void setValueFormatString(String formatString)
   {
      String oldValue = this.valueFormatString;
      if (Util.unequal(oldValue, formatString))
      {
         this.valueFormatString = formatString;
         this.propertyChangeSupport.firePropertyChange("valueFormatString", oldValue, formatString);
      }
   }

   /**
    * Returns the format name being used to format values
    * of this value provider.  String may be null if no
    * values are currently formatted.
    * @return the format (potentially null) being applied to
    * the value set.
    *
    */
   public String getValueFormatString()
   {
      return valueFormatString;
   }

   /**
    * Sets the data item used for labels.
    * @param labelDataItem The data item to use in place of the value
    *   data item for labels.  To use value data item for labels,
    *   call setUseValueAsLabel.
    *
    */
   public void setLabelDataItem(DataItem labelDataItem)
   {
      DataItem oldItem = this.labelDataItem;
      if (Util.unequal(oldItem, labelDataItem))
      {
         this.labelDataItem = labelDataItem;
         this.labelDataType = null;
         this.propertyChangeSupport.firePropertyChange("labelDataItem", oldItem, labelDataItem);
      }
   }

   /**
    * Gets the data item used for labels, null if value
    * data item was requested for this function.
    * @return the label data item or null if none selected
    *
    */
   public DataItem getLabelDataItem()
   {
      
      // The label item is loaded lazily by id, which needs an info map URL, a label id and a data
      // provider. A connection failure is logged and null is returned.
      if ((null == this.labelDataItem) && (null != this.getInfoMapUrl()) && (null != this.labelDataItemId)
            && (null != getDataProvider()))
      {
         try
         {
            this.labelDataItem = getDataProvider().getDataItemFromId(this.getInfoMapUrl(), this.labelDataItemId);
         }
         catch (ServerConnectionException e)
         {
            getLogger().error(e.getMessage(), e);
         }
      }
      return labelDataItem;
   }

   /**
    * Sets the format used to format label values.
    * This property only applies if a different
    * item is used for the labels.
    * @param formatString this formatString to use for label values
    *
    */
   public void setLabelFormatString(String formatString)
   {
      labelFormatString = formatString;
   }

   public String getLabelFormatString()
   {
      return labelFormatString;
   }

   public void setUseValueAsLabel(boolean valuesAsLabels)
   {
      // oldValue is the new argument, not the previous field, so the event's old and new values
      // are the same.
      boolean oldValue = valuesAsLabels;
      if (useValueAsLabel != valuesAsLabels)
      {
         useValueAsLabel = valuesAsLabels;
         this.propertyChangeSupport.firePropertyChange("labelDataItem", oldValue, valuesAsLabels);
      }
   }

   public boolean useValueAsLabel()
   {
      return useValueAsLabel;
   }

   public void setSortOrder(String sortOrder)
   {
      // This copies the parameter, not the field, so the event reports the new value as both old
      // and new. setSortFirst below does the same.
      String oldValue = sortOrder;
      if (Util.unequal(this.sortOrder, sortOrder))
      {
         this.sortOrder = sortOrder;
         this.propertyChangeSupport.firePropertyChange("sortOrder", oldValue, sortOrder);
      }
   }

   public String getSortOrder()
   {
      // An explicit sort order wins. Without one, the data item's own sort direction is used, and
      // with neither the result is SORT_UNKNOWN.
      String retVal = null;
      if (null != sortOrder)
      {
         retVal = sortOrder;
      }
      else if (null != getDataItem())
      {
         retVal = getSortTypeFromAction(getDataItem().getSortDirection());
      }
      else
      {
         retVal = SORT_UNKNOWN;
      }
      return retVal;
   }

   public void setSortFirst(String sortFirst)
   {
      String oldValue = sortFirst;
      if (Util.unequal(this.sortFirst, sortFirst))
      {
         this.sortFirst = sortFirst;
         this.propertyChangeSupport.firePropertyChange("sortFirst", oldValue, sortFirst);
      }
   }

   public String getSortFirst()
   {
      return sortFirst;
   }

   /**
    * Always returns 0.
    * @return 0
    *
    */
   public int count()
   {
      return 0;
   }

   /**
    *
    * @param where The where clause to set for this value provider
    *
    */
   public void setWhereClause(WhereClause where)
   {
      WhereClause oldValue = this.whereClause;
      if (Util.unequal(whereClause, where))
      {
         whereClause = where;
         // The dependent prompt cache is cleared so the next getDependentPrompts call includes
         // prompts from the new clause.
         this.dependentPrompts = null; //will be recalculated if getDependentPrompts is called again
         this.propertyChangeSupport.firePropertyChange("where", oldValue, where);
      }
      if (null != this.whereClause)
      {
         //hook the where clause up to this provider's logging
         attachLoggerFactoryToChild(this.whereClause);
      }
      if (whereClause != null)
      {
         getLogger().debug("where clause set to:", whereClause.toString());
      }
      else
      {
         getLogger().debug("where clause set to null");
      }
   }

   public WhereClause getWhereClause()
   {
      return whereClause;
   }

   /**
    * @return A list of prompt definitions that this value provider depends on.
    *
    */
   public Collection getDependentPrompts(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext)
   {
      //Lazy-load dependent filter prompts
      if (this.dependentPrompts == null)
      {
         //Start from the base class's dependent prompts, then add the where clause prompts
         this.dependentPrompts = (List) super.getDependentPrompts(locale, dynamicPromptValueContext);
         try
         {
            addWherePrompts(dependentPrompts, dynamicPromptValueContext);
         }
         catch (MetadataException me)
         {
            getLogger().error(me.getMessage(), me);
         }
         catch (ServerConnectionException me)
         {
            getLogger().error(me.getMessage(), me);
         }
         catch (ValueProviderException me)
         {
            getLogger().error(me.getMessage(), me);
         }
      }
      return dependentPrompts;
   }

   //add any prompts related to this value provider's where clause
   private void addWherePrompts(List dependentPrompts, DynamicPromptValueContextInterface dynamicPromptValueContext)
      throws ServerConnectionException, ValueProviderException, MetadataException
   {
      Collection list = new Vector();
      if (this.whereClause != null && dynamicPromptValueContext != null)
      {

         DataItem valueDataItem = getDataItemFromID();

         //not enough info for us to proceed
         if (valueDataItem == null && valueItemExpression == null)
         {
            return;
         }

         // When only an expression is set, the stored business model is used.
         BusinessModel bm = (valueDataItem != null) ? valueDataItem.getBusinessModel() : businessModel;

         ExpressionInterface[] filterExp =
            WhereToFilterUtil.convertWhereToFilterItemExpressions(whereClause, bm);

         for (int i = 0; i < filterExp.length; i++)
         {
            FilterItem fi = bm.newFilterItem();
            fi.setExpression(filterExp[i]);
            list.add(fi);
         }
         addFilterPrompts(list, dependentPrompts, dynamicPromptValueContext);
      }
   }

   /**
    * Retrieves the values for this value provider as a
    * tree model.  Data item providers do not support
    * this kind of set.
    * @return never returns, exception thrown
    * @throws UnsupportedOperationException This implementation of value provider
    * does not support this return type.
    *
    */
   protected TreeModel getValuesAsTree()
   {
      throw new UnsupportedOperationException(RB
            .getStringResource("RelationalDataItemValueProvider.UnsupportedMethodError.txt"));
   }

   /**
    * Returns this value provider's values in the format matching the value type
    * argument and with the specified search criteria.
    * @param locale Requested locale of the of the values
    * @param dynamicPromptValueContext Context information for this value provider
    * @param returnType Specified return type for these values
    * @param searchCriteria Search criteria to filter the values returned
    * @param index Index of the first value to be returned
    * @param count Requested number of values to be returned
    * @return A set of values in the requested format
    * @throws ValueProviderException Data item provider cannot satisfy this request.
    */
   protected Object getValues(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext,
      ValueType returnType, SearchCriteria searchCriteria, int index, int count)
      throws ValueProviderException
   {
      return getValues(locale, null, dynamicPromptValueContext, returnType, searchCriteria, index, count);
   }

   /**
    * Returns this value provider's values in the format matching the value type
    * argument and with the specified search criteria and prompt view.
    * @param locale Requested locale of the of the values
    * @param promptView prompt view that owns this provider.
    * @param dynamicPromptValueContext Context information for this value provider
    * @param returnType Specified return type for these values
    * @param searchCriteria Search criteria to filter the values returned
    * @param index Index of the first value to be returned
    * @param count Requested number of values to be returned
    * @return A set of values in the requested format
    * @throws ValueProviderException Data item provider cannot satisfy this request.
    *
    */
   protected Object getValues(Locale locale, PromptViewInterface promptView,
      DynamicPromptValueContextInterface dynamicPromptValueContext, ValueType returnType,
      SearchCriteria searchCriteria, int index, int count) throws ValueProviderException
   {
      Object returnObject = null;

      // A negative index is rejected before anything else. A count of zero returns an empty list
      // without querying, but a negative count still goes on to the query.
      if (index < 0)
      {
         throw new ValueProviderException(RB.getStringResource(
               "RelationalDataItemValueProvider.InvalidIndexError.txt", locale));
      }

      //Return since no values in the request
      if (count == 0)
      {
         return Collections.EMPTY_LIST;
      }

      // A TREETHENLIST request is served as a flat list. Any other return type that is not LIST or
      // TREE returns null.
      if ((returnType == ValueType.LIST) || (returnType == ValueType.TREETHENLIST))
      {
         List filterList = getFilterList();
         // When a where clause or filters exist, promptView is dropped so that
         // populateDefinitionValueMap collects every dependent prompt value from the context
         // instead of relying on the view's dependents.
         if ((whereClause == null) && ((filterList == null) || (filterList.size() == 0)))
         {
            //there is no need to wait for all dependent prompts because this data provider has no 'where' clause or filter prompts
            returnObject =
               getValuesAsList(locale, promptView, dynamicPromptValueContext, searchCriteria, index, count);
         }
         else
         {
            //where clause or filter prompts mean we should wait for any dependencies before running query
            returnObject =
               getValuesAsList(locale, null, dynamicPromptValueContext, searchCriteria, index, count);
         }
      }
      else if (returnType == ValueType.TREE)
      {
         returnObject = getValuesAsTree();
      }
      return returnObject;
   }

   /**
    * Retrieves values from the server based on the passed in search criteria.
    * Results start with the item at index and contain the count number of items.
    * Values are returned as a list of valueItems encapsulated in a list.
    * @param locale Rendering locale requested for the values
    * @param promptView prompt view that owns this provider. (can be null)
    * @param dynamicPromptValueContext Context for this set of values
    * @param searchCriteria Search criteria defining which values will be fetched
    * @param index Indiciating the first value in the set to be returned
    * @param count Number of values requested
    * @return List<ValueItem> List of values returned from the server
    * @throws ValueProviderException A value provider exception that wraps
    *    a cache or metadata exception
    *
    */
   protected Object getValuesAsList(Locale locale, PromptViewInterface promptView,
      DynamicPromptValueContextInterface dynamicPromptValueContext, SearchCriteria searchCriteria, int index,
      int count) throws ValueProviderException
   {
      DataSelection dataSelection = null;
      try
      {
         if (index < 0)
         {
            throw new ValueProviderException("Invalid index specified");
         }

         DataItem di = this.resolveDataItems(dynamicPromptValueContext);

         if (di == null && valueItemExpression == null)
         //not enough info for us to proceed
         {
            //try to get the data item id for useful error message
            throw new ValueProviderException(MessageFormat.format(RB
               .getStringResource("DataItemValueProvider.invalidDataItemID.txt.fmt"), new String[] { getDataItemId() }));
         }

         Map definitionValueMap = new HashMap();
         // An empty list is returned while any dependent prompt still lacks a value, so the query
         // never runs with unset prompts.
         if (!populateDefinitionValueMap(locale, promptView, dynamicPromptValueContext, definitionValueMap))
         {
            return Collections.EMPTY_LIST;
         }

         dataSelection = createQuery(promptView, searchCriteria, definitionValueMap);

         // A prompt view built on an IQ view may adjust the query before it runs.
         if ((promptView != null) && (promptView instanceof IQBasedPromptViewInterface))
         {
            ((IQBasedPromptViewInterface) promptView).processValueProviderQuery(dataSelection);
         }

         //if the threshold is less than 0 return all values otherwise bound by threshold
         int threshold = getThreshold();
         if (threshold < 0)
         {
            getLogger().debug("All values are being returned, threshold is set to -1");

         }
         // A negative threshold is passed through as the server count, which means no row limit.
         // Otherwise the caller's count is used, and the threshold plays no further part here.
         int serverCount = (threshold < 0) ? (threshold) : (count);
         Object[] valueItemArray = getValuesFromServer(dataSelection, locale, index, serverCount);
         List l = Arrays.asList(valueItemArray);
         return l;
      }
      catch (CacheException ce)
      {
         throw new ValueProviderException(ce, ce.getMessage());
      }
      catch (InvalidPromptValueException ce)
      {
         throw new ValueProviderException(ce, ce.getMessage());
      }
      catch (MetadataException ce)
      {
         throw new ValueProviderException(ce, ce.getMessage());
      }
      finally
      {
         // The selection is disposed on every path, including errors, once its values have been
         // copied into the returned array.
         if (dataSelection != null)
         {
            dataSelection.dispose();
            dataSelection = null;
         }
      }
   }

   private boolean populateDefinitionValueMap(Locale locale, PromptViewInterface promptView,
      DynamicPromptValueContextInterface dynamicPromptValueContext, Map definitionValueMap)
      throws ValueProviderException
   {
      // With no view, dependent values come from the context through the base class check, which
      // also fills the map. With a view, the map is built from the view's dependent prompt views,
      // keyed by prompt definition.
      if (promptView == null)
      {
         if (!isAllDependentPromptValuesSet(dynamicPromptValueContext, locale, definitionValueMap))
         {
            return false;
         }
      }
      else
      {
         if (!dynamicPromptValueContext.isValueSetForAllDependentPromptViews(promptView))
         {
            return false;
         }

         Collection dpv = dynamicPromptValueContext.getDependentPromptViews(promptView);
         Iterator iterator = dpv.iterator();
         while (iterator.hasNext())
         {
            PromptViewInterface pv = (PromptViewInterface) iterator.next();
            definitionValueMap.put(pv.getPromptDefinition(), pv.getPromptValue());
         }
      }
      return true;
   }

   private DataItem resolveDataItems(DynamicPromptValueContextInterface dynamicPromptValueContext)
      throws ValueProviderException
   {
      DataItem dataitem = null;

      try
      {
         dataitem = getDataItem();
      }
      catch (IllegalStateException ie)
      {
         String msg = MessageFormat
            .format(RB.getStringResource("RelationalDataItemValueProvider.invalidDataItemError.fmt"),
               new String[] { getDataItemId() });
         throw new ValueProviderException(msg);
      }

      // When no item is resolved yet, it is looked up by id through the context's data provider.
      if (dataitem == null && dynamicPromptValueContext != null)
      {
         DataProviderInterface dp = dynamicPromptValueContext.getDataProvider();
         String mapName = getInfoMapUrl();
         try
         {
            if (dp != null && !isEmpty(mapName) && dp instanceof DataProvider)
            {
               setDataItem(((DataProvider) dp).getDataItemFromId(getInfoMapUrl(), getDataItemId()));
               dataitem = getDataItem();
               this.dataType = null;
               // The label item is hooked up only if it is still unset and a label id was read, so
               // an item set directly is never replaced.
               if ((this.labelDataItem == null) && (this.labelDataItemId != null))
               {//hook up the label data item
                  this.labelDataItem = ((DataProvider) dp).getDataItemFromId(mapName, this.labelDataItemId);
               }
            }
         }
         catch (ServerConnectionException se)
         {
            throw new ValueProviderException(se, se.getMessage());
         }
      }
      return dataitem;
   }

   /**
    * A new root data item wraps the expression and becomes the provider's data item. It is then
    * checked for use in a query, and any unusable reasons are turned into the exception message.
    */
   private void setDataItemForExpression(BusinessModel dataSelection)
      throws ValueProviderException
   {
      if (valueItemExpression != null)
      {
         try
         {
            RootDataItem rootDataItem = dataSelection.newDataItem();
            setDataItem(rootDataItem);

            //set expression into root data item
            rootDataItem.setExpression(valueItemExpression);
            dataSelection.addBusinessItem(rootDataItem);

            boolean isUsable = rootDataItem.isUsableInQuery();
            if (!isUsable)
            {
               throw new ValueProviderException(getReasonsMessage(rootDataItem.getReasonsUnusable()));
            }
         }
         catch (MetadataException me)
         {
            throw new ValueProviderException(me, getReasonsMessage(me.getReasons()));
         }
      }
   }

   /**
    * Clones this data item value providers and returns the new clone.
    * @return this object's clone
    * @throws CloneNotSupportedException Unable to generate a clone
    *
    */
   public Object clone()
      throws CloneNotSupportedException
   {
      RelationalDataItemValueProvider clone = (RelationalDataItemValueProvider) super.clone();
      clone.setDataItem(getDataItem());
      clone.labelDataItem = this.labelDataItem;
      // The filter list is copied as an ArrayList so the clone can change its filters without
      // affecting this one. The cast assumes getFilterList returns an ArrayList.
      clone.setFilterList((List) ((ArrayList) this.getFilterList()).clone());
      clone.distinct = distinct;
      clone.sortOrder = sortOrder;
      return clone;
   }

   /**
    * Creates a data selection based on filter expressions, search string,
    * where clause and value provider prompt value information.
    *
    * @param promptView PromptView to based this retrieval on
    * @param searchCriteria SearchCriteria to use for retrieving data
    * @param defintionValueMap prompt definitions mapped to their values
    * @return the data selection for the query
    * @throws MetadataException the query could not be built
    * @throws ValueProviderException a query item is not usable
    * @throws InvalidPromptValueException a prompt value could not be set
    */
   private DataSelection createQuery(PromptViewInterface promptView, SearchCriteria searchCriteria, Map defintionValueMap)
      throws MetadataException, ValueProviderException, InvalidPromptValueException
   {
      DataSelection dataSelection = createQueryItem(searchCriteria);
      List l = dataSelection.getSelectedItems();

      //when label and value formatting differ, set the format type on the first selected item
      if (isFormattedLabels() != isFormattedValues() && labelDataItem != null)
      {
         ((SelectedItem) l.get(0)).setFormatType(1);
      }

      // This property keeps parent items out of the effective result items, so only the columns
      // added in createQueryItem come back.
      dataSelection.setQueryProperty(BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS, true);

      // Filters are gathered here in order: the search filter first, then the view filters, or the
      // stored filter list when there is no view.
      List effectiveFilters = new ArrayList(2);

      if (searchCriteria != null)
      {
         //Add filter for the search item
         FilterItem searchFilter = buildSearchFilter(dataSelection, searchCriteria);
         dataSelection.addBusinessItem(searchFilter);
         effectiveFilters.add(searchFilter);
      }

      if (promptView != null)
      {
         Collection viewFilterList = promptView.getPromptViewFilterExpressions();
         if (viewFilterList != null)
         {
            Iterator iterator = viewFilterList.iterator();
            while (iterator.hasNext())
            {
               ExpressionInterface expression = (ExpressionInterface) iterator.next();
               FilterItem nfi = dataSelection.newFilterItem();
               nfi.setExpression(expression);
               dataSelection.addBusinessItem(nfi);
               effectiveFilters.add(nfi);
            }
         }
      }
      else
      {
         if (allFilterList != null && allFilterList.size() > 0)
         {
            Iterator iter = allFilterList.iterator();
            while (iter.hasNext())
            {
               FilterItem fi = (FilterItem) iter.next(); //Existing general filter list
               FilterItem nfi = dataSelection.newFilterItem();
               nfi.setExpression(fi.getExpression());
               dataSelection.addBusinessItem(nfi);
               effectiveFilters.add(nfi);
            }
         }
      }

      //only replace set of query filters if there are some
      if (!effectiveFilters.isEmpty())
      {
         dataSelection.setFilters(effectiveFilters);
      }

      if (defintionValueMap != null && !defintionValueMap.isEmpty())
      {
         PromptValuesInterface dsPromptValues = dataSelection.getPromptValues();
         Set pdKeys = defintionValueMap.keySet();
         Iterator iter = pdKeys.iterator();
         while (iter.hasNext())
         {
            PromptDefinitionInterface pd = (PromptDefinitionInterface) iter.next();
            // A definition that is found directly gets its value unless it is fixed. Otherwise it
            // is matched by prompt id, so an equal prompt under a different definition object
            // still receives the value.
            if (dsPromptValues.findPromptValuesForPromptDefinition(pd) != null)
            {
               if (!(pd.isFixed()))
               {
                  dsPromptValues.setPromptValue(pd, defintionValueMap.get(pd));
               }
            }
            else
            {
               FindPromptValuesByPromptDefinitionIDVisitor visitor =
                  new FindPromptValuesByPromptDefinitionIDVisitor(pd.getPromptID());
               dsPromptValues.acceptPromptValuesVisitor(visitor);
               PromptDefinitionInterface pd1 = visitor.getPromptDefinition();
               if (pd1 != null && !(pd1.isFixed()))
               {
                  dsPromptValues.setPromptValue(pd1, defintionValueMap.get(pd));
               }
            }
         }
      }
      return dataSelection;
   }

   private DataSelection createQueryItem(SearchCriteria searchCriteria)
      throws MetadataException, ValueProviderException
   {

      List resultItems = new ArrayList(2);
      DataItem valueDataItem = null;
      DataSelection dataSelection = null;
      // The order of the setup steps matters. The expression path first sets a new root item as
      // the data item, and getDataItemFromID then returns it. On the other path the stored item
      // must exist, or getBusinessModel fails on null.
      if (valueItemExpression != null)
      {
         dataSelection = DataSelectionFactory.newDataSelection(businessModel); //We already have the business model to get the expression
         setDataItemForExpression(dataSelection);
         valueDataItem = getDataItemFromID();
      }
      else
      {
         valueDataItem = getDataItemFromID();
         dataSelection = DataSelectionFactory.newDataSelection(valueDataItem.getBusinessModel());
      }

      if (dataSelection.isActionSupported(BusinessQueryActionType.PROPERTY_RETURN_DISTINCT_VALUES))
      {
         dataSelection.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, distinct);
      }

      labelDataItem = getLabelDataItem();

      if (dataSelection.isActionSupported(BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA))
      {
         dataSelection.setQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA, !isFormattedValues());
      }

      DataItem querySearchItem = null;

      //The relational data selection has been created. Now create the label and
      //value query items.
      DataItemReference dataItemRef = dataSelection.newDataItemReference(valueDataItem);
      //We need to know who got formatted
      boolean formatted = false;
      //Add a label column if the label item differs from the value item
      //or is formatted differently
      if (labelDataItem != null
         && (!labelDataItem.equals(valueDataItem) || isFormattedLabels() != isFormattedValues()))
      {
         DataItemReference refToBase1 = dataSelection.newDataItemReference(labelDataItem);
         String defaultNumericFormat = null;
         //Check to see if this is a numeric column but there is no format to apply
         //if so, add an appropriate default format.
         if (labelDataItem.getExpressionTypeIgnoringFormattingForced() == 2
            && isFormatEmpty(labelDataItem.getFormat()) && isFormatEmpty(labelFormatString))
         {
            defaultNumericFormat = "BEST12.";
         }

         // formatted records that the label came back as PUT text, which later adds a third,
         // unformatted label column.
         if (isFormattedLabels() && (!isFormatEmpty(labelDataItem.getFormat())
            || !isFormatEmpty(this.labelFormatString) || !isEmpty(defaultNumericFormat)))
         {
            formatted = true;
            dataSelection.addBusinessItem(refToBase1);
            //If there is a special format set on the value provider use that.
            if (!isFormatEmpty(this.labelFormatString))
            {
                querySearchItem = getFormattedQueryItem(dataSelection, refToBase1, labelFormatString);
            }
            //otherwise use the default numeric format, if one was chosen
            else if (!isFormatEmpty(defaultNumericFormat))
            {
                querySearchItem = getFormattedQueryItem(dataSelection, refToBase1, defaultNumericFormat);
            }
            //otherwise use the format of the label data item itself
            else
            {
                querySearchItem = getFormattedQueryItem(dataSelection, refToBase1, labelDataItem.getFormat());
            }

            //Apply the sort order when labels sort first
            if (Util.equal(this.sortFirst, LABEL_VALUE))
            {
               querySearchItem.setSortDirection(getDataItemActionSortType());
            }

            if (!querySearchItem.isUsableInQuery())
            {
               throw new ValueProviderException(getReasonsMessage(querySearchItem.getReasonsUnusable()));
            }

            resultItems.add(querySearchItem);
            dataSelection.addBusinessItem(querySearchItem);
         }
         else
         {
            dataSelection.addBusinessItem(refToBase1);
            querySearchItem = this.getUnformattedQueryItem(refToBase1);
            //Apply the sort order when labels sort first
            if (Util.equal(this.sortFirst, LABEL_VALUE))
            {
               querySearchItem.setSortDirection(getDataItemActionSortType());
            }
            if (!querySearchItem.isUsableInQuery())
            {
               throw new ValueProviderException(getReasonsMessage(querySearchItem.getReasonsUnusable()));
            }

            resultItems.add(querySearchItem);
            dataSelection.addBusinessItem(querySearchItem);
         }
      }

      String defaultNumericFormat = null;
      //Check to see if this is a numeric column but there is no format to apply
      //if so, add an appropriate default format.
      if (valueDataItem.getExpressionTypeIgnoringFormattingForced() == 2
         && isFormatEmpty(valueDataItem.getFormat()) && isFormatEmpty(valueFormatString))
      {
         defaultNumericFormat = "BEST12.";
      }

      // Unlike the label branch, BEST12. alone does not switch the value to formatted. It is only
      // reached as a fallback after an explicit format has already been checked.
      if (isFormattedValues()
         && (!isFormatEmpty(valueDataItem.getFormat()) || !isFormatEmpty(this.valueFormatString)))
      {

         dataSelection.addBusinessItem(dataItemRef);
         //If there is a special format set on the value provider use that.
         if (!isFormatEmpty(this.valueFormatString))
         {
            querySearchItem = getFormattedQueryItem(dataSelection, dataItemRef, valueFormatString);
         }
         //otherwise use the default numeric format, if one was chosen
         else if (!isFormatEmpty(defaultNumericFormat))
         {
            querySearchItem = getFormattedQueryItem(dataSelection, dataItemRef, defaultNumericFormat);
         }
         //otherwise use the format of the value data item itself
         else
         {
            querySearchItem = getFormattedQueryItem(dataSelection, dataItemRef, valueDataItem.getFormat());
         }

         //Apply the sort order when values sort first
         if (Util.equal(this.sortFirst, VALUE_LABEL))
         {
            querySearchItem.setSortDirection(getDataItemActionSortType());
         }

         if (!querySearchItem.isUsableInQuery())
         {
            throw new ValueProviderException(getReasonsMessage(querySearchItem.getReasonsUnusable()));
         }

         resultItems.add(querySearchItem);
         dataSelection.addBusinessItem(querySearchItem);
      }
      else
      {
         dataSelection.addBusinessItem(dataItemRef);
         querySearchItem = this.getUnformattedQueryItem(dataItemRef);

         if (Util.equal(this.sortFirst, VALUE_LABEL))
         {
            querySearchItem.setSortDirection(getDataItemActionSortType());
         }

         if (!querySearchItem.isUsableInQuery())
         {
            throw new ValueProviderException(getReasonsMessage(querySearchItem.getReasonsUnusable()));
         }

         resultItems.add(querySearchItem);
         dataSelection.addBusinessItem(querySearchItem);
      }

      //When the label was formatted, also return the unformatted label as a third column
      if (resultItems.size() == 2 && formatted)
      {
         DataItemReference refToBase1 = dataSelection.newDataItemReference(labelDataItem);
         dataSelection.addBusinessItem(refToBase1);
         querySearchItem = getUnformattedQueryItem(refToBase1);
         //Apply the sort order when labels sort first
         if (Util.equal(sortFirst, LABEL_VALUE))
         {
            querySearchItem.setSortDirection(getDataItemActionSortType());
         }
         if (!querySearchItem.isUsableInQuery())
         {
            throw new ValueProviderException(getReasonsMessage(querySearchItem.getReasonsUnusable()));
         }
         resultItems.add(querySearchItem);
         dataSelection.addBusinessItem(querySearchItem);
      }

      // Result items are added in label, value, raw-label order. That order decides the column
      // indexes read from the result set.
      dataSelection.addResultItems(resultItems, Role.COLUMN);

      return dataSelection;
   }

   /**
    * @return sort direction
    *
    */
   private DataItemActionType getDataItemActionSortType()
   {
      // The identity check is a fast path. equals still matches strings read from XML that are not
      // the interned constants, and unknown or null orders map to SORT_NONE.
      if ((sortOrder == SORT_ASCENDING) || SORT_ASCENDING.equals(sortOrder))
      {
         return DataItemActionType.SORT_ASCENDING;
      }
      else if ((sortOrder == SORT_DESCENDING) || SORT_DESCENDING.equals(sortOrder))
      {
         return DataItemActionType.SORT_DESCENDING;
      }
      else
      {
         return DataItemActionType.SORT_NONE;
      }
   }

   private String getSortTypeFromAction(DataItemActionType type)
   {
      if (DataItemActionType.SORT_ASCENDING.equals(type))
      {
         return SORT_ASCENDING;
      }
      else if (DataItemActionType.SORT_DESCENDING.equals(type))
      {
         return SORT_DESCENDING;
      }
      else
      {
         return SORT_NONE;
      }
   }

   /**
    * Create a formatted caption query item.  The created item is placed
    * in the passed-in data selection.
    * @param ds The data selection in which to place the data item
    * @param refToBase The caption data item to be modified based on the format
    * @param formatString Name of the IQ format to be applied
    * @return A formatted data item
    *
    */
   private DataItem getFormattedQueryItem(DataSelection ds, DataItem refToBase, String formatString)
      throws MetadataException
   {
      // The base reference's own format is cleared so that only PUT applies formatting and the
      // item is not formatted twice.
      refToBase.setFormat(null);
      refToBase.setFormattingForced(false);

      ExpressionInterface exp = refToBase.getExpression();
      if (exp.getExpressionType() == 2
         && refToBase.getValidActions().contains(DataItemActionType.USAGE_DETAIL))
      {
         refToBase.setUsage(DataItemActionType.USAGE_DETAIL);
      }

      DataItem querySearchItem = ds.newDataItem();

      Function putFunc = ds.getServerProperties().getFunctionByNameID(FunctionNameID.PUT);

      StringExpression formatExpression = new StringExpression();
      //Strip out the DEFAULT prefix and get the real format name
      int index = formatString.indexOf(ColumnInfo.DEFAULT_FORMAT);
      if (index >= 0)
      {
         if (formatString.length() > ColumnInfo.DEFAULT_FORMAT.length())
         {
            formatString =
               formatString.substring(ColumnInfo.DEFAULT_FORMAT.length() + 1, formatString.length());
         }
         else
         {
            formatString = null;
         }
      }
      formatExpression.setText(formatString);
      //The format name is passed to PUT as a character expression
      formatExpression.setExpressionType(11);

      FunctionCall searchItemExpression = new FunctionCall(putFunc, refToBase, formatExpression);
      querySearchItem.setExpression(searchItemExpression);
      querySearchItem.setFormat(null);
      querySearchItem.setFormattingForced(false);

      ds.addBusinessItem(querySearchItem);

      return querySearchItem;
   }

   private DataItem getUnformattedQueryItem(DataItem refToBase)
      throws MetadataException
   {
      refToBase.setFormat(null);
      refToBase.setFormattingForced(false);
      // Items of expression type 2 are set to detail usage when allowed, so they are not
      // aggregated and each row's value comes back.
      if (refToBase.getExpressionType() == 2
         && refToBase.getValidActions().contains(DataItemActionType.USAGE_DETAIL))
      {
         refToBase.setUsage(DataItemActionType.USAGE_DETAIL);
      }
      return refToBase;
   }

   protected DataItem getSearchItem(DataSelection dataSelection)
      throws ValueProviderException
   {
      DataItem searchItem = null;
      if (null != dataSelection)
      {
         List diList = dataSelection.getResultItems();
         if (null != diList && !diList.isEmpty())
         {
            searchItem = (DataItem) diList.get(0);
         }
      }
      //Null data items can occur if the user sets the expression to be used
      //for the data item to an expression which is not a DataItem
      if (searchItem == null && this.getDataItemFromID() == null && dataSelection != null)
      {
         setDataItemForExpression(dataSelection);
      }

      if (searchItem == null)
      {
         searchItem = labelDataItem != null ? labelDataItem : this.getDataItemFromID();
      }

      return searchItem;
   }

   /** Determine if the search data item will have formatted values.
    * @return true if formatted values
    *
    */
   protected boolean isFormattedSearch()
   {
      // The label item's setting decides when one exists, because the search column is then the
      // label rather than the value.
      boolean isFormattedSearch = labelDataItem != null ? this.formattedLabels : formattedValues;
      return isFormattedSearch;
   }

   /**
    * Runs the query and reads the rows starting at index as label/value items.
    * @param dataSelection the query to run
    * @param locale Locale represents a specific, geographical, political, or cultural region.
    * @param index zero based index of the first row to return
    * @param count Number of rows to return in this set.
    * @return the values read from the result set
    * @throws CacheException the query failed or its results could not be read
    */
   protected ValueItem[] getValuesFromServer(DataSelection dataSelection, Locale locale, int index, int count)
      throws CacheException
   {
      QueryConnectorInterface qc = getQueryConnector(); //connector supplied by the caller, if any
      boolean qcCreated = false; //true if the connector is created locally
      ResultSet rs = null; //To hold results
      try
      {
         //Create business model list - only one item
         List businessQueries = new ArrayList(1);
         businessQueries.add(dataSelection);

         //Return table container
         List valueItemsList = ListFactory.newList();

         //Set up the governing to return all the rows up to index + count
         //if outputObservations is less than 0 no maximum
         int maxRowCount = (count > 0) ? (index + count) : count;
         Governing governing = dataSelection.newGoverning();
         governing.setOutputObservations(maxRowCount);
         dataSelection.addBusinessRule(governing);

         //If the query connector wasn't passed in, create it here.
         if (qc == null)
         {
            qc = new QueryConnector();
            qcCreated = true;
            RetrievalPolicy policy = new RetrievalPolicy();
            // A locally created connector gets a single-use connection lifetime, since
            // closeResources in the finally block releases it after this query.
            policy.setPolicyValue(0);
            //connection will be closed by closeResources()
            policy.getConnectionConfiguration().setConnectionLifetime(1);
            qc.setRetrievalPolicy(policy);
         }

         printQuery(dataSelection);

         // The result map from retrieveQueryResultMap is keyed by query id, so the id is taken
         // from the same selection that was submitted.
         String queryId = dataSelection.getID(); //Retrieve query map keyed off query id
         //Create the result set
         Map results = qc.retrieveQueryResultMap(businessQueries);

         ResultSetInterface resultSet = (ResultSetInterface) results.get(queryId);
         rs = (ResultSet) resultSet.getResultSet();
         ResultSetMetaData rsMetadata = rs.getMetaData();
         int colCount = rsMetadata.getColumnCount();

         //Connection is closed in finally block...
         //Position result set on next row to return
         //We need to add 1 here because resultset is 1 indexed
         index = index + 1;
         // JDBC rows are 1-based, so a zero-based index of 0 becomes row 1. If absolute returns
         // false there are fewer rows than index, and an empty array is returned rather than an
         // error.
         boolean isOnResultSet = rs.absolute(index); //If there are rows to return

         //Empty result set is legit
         if (!isOnResultSet)
         {
            return (ValueItem[]) valueItemsList.toArray(EMPTY_VALUEITEM_ARRAY);
         }

         //Fix up data types
         DataTypeInterface valueDataType = convertExpressionTypeToDataType(getDataItemFromID());

         if (labelDataType == null)
         {
            labelDataType = convertExpressionTypeToDataType(getSearchItem(dataSelection));
         }

         // Dates, times and timestamps are read against a GMT calendar, so stored values are not
         // shifted into the JVM's zone. Only the calendar's locale follows the caller, falling
         // back to the default locale.
         Calendar calendar =
            Calendar.getInstance(TimeZone.getTimeZone("GMT"), locale != null
               ? locale
               : Locale.getDefault());

         //Set up missing value to use based on the data type
         MissingValues mv = MissingValues.Dot; // This is also the numeric missing value
         if (this.getDataType() instanceof StringType)
         {
            mv = MissingValues._BLANK_;
         }

         //Note: resultset is 1 based, not zero 
         int valueColumnIndex = Math.min(colCount, 2);
         int labelColumnIndex = colCount;

         //with two or more columns the label is the first column
         if (colCount >= 2)
         {
            // The label column is added to the result items before the value column, so with two
            // or more columns it comes first.
            labelColumnIndex = 1;
         }

         int valueItemIndex = 0; //ValueItems Index

         //Iterate through rows of result set
         for (; isOnResultSet; isOnResultSet = rs.next())
         {
            //label and value of the current row
            Object valueColumn = null;
            Object labelColumn = null;
            boolean isMissing = false; //is either label or value missing

            if (colCount > 0)
            {
               //Read the value
               if (formattedValues)
               {
                  valueColumn = rs.getString(valueColumnIndex);
                  if (isTrimValues())
                  {
                     if (valueColumn != null)
                     {
                        valueColumn = ((String) valueColumn).trim();
                     }
                  }

                  //null or blank values are treated as missing
                  if (rs.wasNull() || valueColumn == null || ((String) valueColumn).trim().length() == 0)
                  {
                     valueColumn = mv;
                     isMissing = true;
                  }
               }
               else
               {
                  if (valueDataType instanceof DateType)
                  {
                     valueColumn = rs.getDate(valueColumnIndex, calendar);
                  }
                  else if (valueDataType instanceof TimeType)
                  {
                     valueColumn = rs.getTime(valueColumnIndex, calendar);
                  }
                  else if (valueDataType instanceof TimeStampType)
                  {
                     valueColumn = rs.getTimestamp(valueColumnIndex, calendar);
                  }
                  else
                  {
                     valueColumn = rs.getObject(valueColumnIndex);
                  }

                  //null or blank values are treated as missing
                  if (rs.wasNull() || valueColumn == null
                     || (valueColumn instanceof String && ((String) valueColumn).trim().length() == 0))
                  {       
                     valueColumn = mv;
                     isMissing = true;
                  }
               }

               //Now do the label
               if (this.labelDataItem != null)
               {
                  if (formattedLabels)
                  {
                     labelColumn = rs.getString(labelColumnIndex);
                     
                    if (isTrimLabels() && labelColumn != null)
                    {
                       labelColumn = ((String) labelColumn).trim();
                    }
                    
                     if (colCount == 3)
                     {
                        // This reads column 3 after column 1, so the wasNull check below refers to
                        // column 3, not to the label just read. The label text itself is still
                        // tested for null and blank in the same condition.
                        rs.getString(3);
                     }
                     if (rs.wasNull() || labelColumn == null
                        || ((String) labelColumn).trim().length() == 0)
                     {
                        labelColumn = MissingValues.toDisplayString(mv, locale);
                        isMissing = true;
                     }
                  }
                  else
                  {

                     if (this.labelDataType instanceof DateType)
                     {
                        labelColumn = rs.getDate(labelColumnIndex, calendar);
                     }
                     else if (this.labelDataType instanceof TimeType)
                     {
                        labelColumn = rs.getTime(labelColumnIndex, calendar);
                     }
                     else if (this.labelDataType instanceof TimeStampType)
                     {
                        labelColumn = rs.getTimestamp(labelColumnIndex, calendar);
                     }
                     else
                     {
                        labelColumn = rs.getObject(labelColumnIndex);
                     }

                     if (colCount == 3)
                     {
                        // As in the formatted branch, wasNull below now reflects column 3.
                        rs.getObject(3);
                     }

                     if (rs.wasNull() || labelColumn == null
                        || (labelColumn instanceof String && ((String) labelColumn).trim().length() == 0))
                     {
                        labelColumn = MissingValues.toDisplayString(mv, locale);
                        isMissing = true;
                     }
                  }
               }
               else
               {
                  //no label data item, the value is the label
                  labelColumn = valueColumn;
               }

            }

            //If the label or value is missing and the option
            //to remove missing values is set then do not add the value
            //into the set.
            if (isMissing && removeMissingValues)
            {
               continue;
            }

            ValueItem distinctVal = new ValueItem(labelColumn, valueColumn);
            // valueItemIndex only grows when an item is added, so skipped rows leave no gaps.
            valueItemsList.add(valueItemIndex++, distinctVal);
         } //resultset row iterator

         //Once its all done, return the values
         return (ValueItem[]) valueItemsList.toArray(EMPTY_VALUEITEM_ARRAY);
      } //Handled cache exceptions from below by throwing CacheException
      catch (SQLException exc)
      {
         CacheException vpe = new CacheException(exc.getMessage());
         vpe.initCause(exc);
         throw vpe;
      }
      catch (ExecutionException exc)
      {
         // ExecutionException keeps itself as the cause but takes the message from its root
         // exception. The IntelligentQuery and Metadata branches below use the root exception as
         // the cause instead.
         CacheException vpe = new CacheException(exc.getRootException().getMessage());
         vpe.initCause(exc);
         throw vpe;
      }
      catch (IntelligentQueryException exc)
      {
         CacheException vpe = new CacheException(exc.getRootException().getMessage());
         vpe.initCause(exc.getRootException());
         throw vpe;
      }
      catch (ValueProviderException exc)
      {
         CacheException vpe = new CacheException(exc.getMessage());
         vpe.initCause(exc);
         throw vpe;
      }
      catch (MetadataException me)
      {
         CacheException vpe = new CacheException(me.getRootException().getMessage());
         vpe.initCause(me.getRootException());
         throw vpe;
      }
      finally
      {
         //Resultset may still be open (data set was not fully returned from server)
         try
         {
            int closeResultSet = 1;
            if (qcCreated)
            {//only close the connection if we created it
               // The close flag 4097 adds the 4096 bit to the result-set flag 1, so the connection
               // is released too. That happens only when this method created the connector; a
               // connector from getQueryConnector is left open for its owner.
               closeResultSet = 4097;
            }

            // dataSelection.getSession() is evaluated even when the query failed, since the
            // selection was built before the try.
            qc.closeResources(dataSelection.getSession(), closeResultSet);
            qc = null;
            qcCreated = false;
         }
         catch (ExecutionException ee)
         {
            getLogger().error(
               RB.getStringResource("OLAPDataItemValueProvider.ResultSetCloseError.txt"));
         }
         catch (DataRetrievalException dre)
         {
            getLogger().error(
               RB.getStringResource("OLAPDataItemValueProvider.ResultSetCloseError.txt"));
         }
      }
   }

   private void printQuery(DataSelection dataSelection)
      throws IntelligentQueryException
   {
      QueryConnector qc2 = new QueryConnector();
      String query = qc2.getPhysicalQuery(dataSelection);
      getLogger().debug(
         new StringBuffer().append("RelationalDataItemValueProvider.java-getResults:query = ")
            .append(query).toString());
   }

   /**
    * To accomodate the referenced id of data items DataItemValueProvider
    * needs to expose the labelDataItem when referenced id are in use.
    *
    */
   public List getReferencedResources(Class type, boolean recursive)
   {
      List list = new ArrayList(2);
      DataItem di = getLabelDataItem();
      if (di != null)
      {
         if (null != type)
         {
            if (type.isInstance(di))
            {
               list.add(di);
            }
         }
         else
         {
            list.add(di);
         }
      }
      if (null != getWhereClause() && recursive)
      {
         List whereRefs = whereClause.getReferencedResources(type, recursive);
         if (null != whereRefs)
         {
            list.addAll(whereRefs);
         }
      }
      // The label item comes first, then the where clause references (only when recursive), then
      // the base class references.
      list.addAll(super.getReferencedResources(type, recursive));
      return list;
   }

   public void consumeRelatedObjects(RelatedObjectListsHolder roHolder)
      throws SAXException
   {
      super.consumeRelatedObjects(roHolder);
      List list = roHolder.consumeObjects("Where");
      // Only the first Where object is used.
      if (list.isEmpty() == false)
      {
         WhereClause clause = (WhereClause) list.get(0);
         setWhereClause(clause);
         getLogger().debug("consumeRelObjects, setWhereClause() ");
      }
   }

   public void consumeAttributes(AttributesProvider provider)
   {
      super.consumeAttributes(provider);
      String refId = provider.consumeAttr("referenceIdLabel");
      if (null != refId)
      {
         PromptsReadingContext rc = provider.getReadingContext();
         if (null != rc)
         {
            Object obj = rc.getObject(refId);
            // A reference id that cannot be found in a present reading context is a hard error.
            // Without a context it is only a warning.
            if (null != obj && obj instanceof DataItem)
            {
               this.setLabelDataItem((DataItem) obj);
               getLogger().debug("Found a LabelDataItem for this id:", refId);
            }
            else
            {
               String msg =
                  MessageFormat.format(RB.getStringResource("DataItemValueProvider.noDataItem.txt.fmt"),
                     new String[] { refId });
               throw new IllegalStateException(msg);
            }
         }
         else
         {
            getLogger().warn(RB.getStringResource("DataItemValueProvider.noReadingContext.txt"));
         }
      }
      //This DataItem case is for backwards compatibility
      //as well as for sharedprompts/web services case
      this.labelDataItemId = provider.consumeAttr("labelDataItemId");

      // A data provider is built from the user context in the options map so the label id can be
      // resolved lazily later.
      if (null == this.labelDataItem)
      {
         getLogger().debug("The labelDataItem is still null.");
         PromptsReadingContext rc = provider.getReadingContext();
         if (null != rc && null != rc.getOptionsMap())
         {//for the shared prompts case or when otherwise no XML file is used, we make a dataprovider
            Map optionsMap = rc.getOptionsMap();
            UserContextInterface userContext =
               (UserContextInterface) optionsMap.get("USER_CONTEXT");
            if (null != userContext)
            {
               getLogger().debug("Found a user context, so can make a DataProvider.");
               this.setDataProvider(new DataProvider(userContext));
               ServerInterface server = (ServerInterface) rc.getServer();
               if (null != server)
               {
                  getDataProvider().setMetadataServer(server);
                  getLogger().debug("found a server from the reading context, set it on dataprovider");
               }
            }
         }
      }
      // The defaults here must match those written in writeDefinition: distinct defaults to true
      // and the flags to false, so omitted attributes read back the same.
      setDistinct(provider.consumeBooleanAttr("distinct", true));

      setFormattedLabels(provider.consumeBooleanAttr("formattedLabels", false));
      setFormattedValues(provider.consumeBooleanAttr("formattedValues", false));
      setUseValueAsLabel(provider.consumeBooleanAttr("useValueAsLabel", false));
      setSortFirst(provider.consumeAttr("sortFirst"));
      setSortOrder(provider.consumeAttr("sortOrder"));
      setLabelFormatString(provider.consumeAttr("labelFormatString"));
      setValueFormatString(provider.consumeAttr("valueFormatString"));
   }

   protected void writeDefinition(Element element, PromptsWritingContext writingContext)
      throws BackingStoreException
   {
      super.writeDefinition(element, writingContext);
      //add attributes
      XmlUtil.setBooleanAttr(element, "distinct", this.isDistinct(), true);
      XmlUtil.setAttr(element, "labelFormatString", this.getLabelFormatString());

      // sortFirst is omitted when it is SORT_FIRST_NONE. Reading it back then calls
      // setSortFirst(null), not SORT_FIRST_NONE.
      if (!SORT_FIRST_NONE.equals(this.getSortFirst()))
      {
         XmlUtil.setAttr(element, "sortFirst", this.getSortFirst());
      }
      // getSortOrder may supply the data item's direction or UNKNOWN, and this is written back as
      // if it had been set explicitly.
      XmlUtil.setAttr(element, "sortOrder", this.getSortOrder());
      XmlUtil.setBooleanAttr(element, "useValueAsLabel", this.useValueAsLabel(), false);
      XmlUtil.setAttr(element, "valueFormatString", this.getValueFormatString());
      XmlUtil.setBooleanAttr(element, "formattedLabels", this.isFormattedLabels(), false);
      XmlUtil.setBooleanAttr(element, "formattedValues", this.isFormattedValues(), false);
      
      //add related objects
      if (null != this.getWhereClause())
      {
         getLogger().debug("Writing where clause.");
         List list = new ArrayList();
         list.add(this.getWhereClause());
         this.writeRelatedObjects(list, element, writingContext, "Where");
      }

      // With an outer context the label item is written as a reference. Otherwise its id is
      // written so it can be resolved later through the data provider.
      IntegratedWritingContext outer = writingContext.getOuterContext();
      if (null != outer && null != this.getLabelDataItem())
      {
         String refId = outer.getReference(this.getLabelDataItem());
         if (null != refId)
         {
            getLogger().debug("Writing LabelDataItem reference:", refId);
            XmlUtil.setAttr(element, "referenceIdLabel", refId);
         }
         else
         {
            getLogger().error(RB.getStringResource("DataItemValueProvider.noRefID.txt"));
         }
      }
      else
      {//the web services and shared prompts cases also write infoMapUrl and labelDataItemId
         // but do not have a writing context with references
         getLogger().debug(
            "Writing labelDdataItemId and infoMapUrl for web service and shared prompt cases.");
         if (null != this.getLabelDataItem())
         {
            try
            {
               getLogger().debug("Writing id and url for real label DataItem.");
               XmlUtil.setAttr(element, "labelDataItemId", this.getLabelDataItem()
                  .getID());
               createMetadataDescriptor(this.getLabelDataItem(), writingContext);
            }
            catch (InvalidIDException e)
            {
               getLogger().error(e.getMessage(), e);
            }
         }
         else
         {
            getLogger().debug("Writing local fields for label id . labeDataItemId= ", labelDataItemId);
            XmlUtil.setAttr(element, "labelDataItemId", this.labelDataItemId);
         }
      }
   }

   public String getDefinitionElementName()
   {
      return "RelationalDataItemValueProvider";
   }

   /**
    * Sets the formatted labels.
    *
    * @param isFormatted the new formatted labels
    */
   public void setFormattedLabels(boolean isFormatted)
   {
      this.formattedLabels = isFormatted;
   }

   /**
    * Returns whether all labels will be returned formatted. Default: false.
    *
    * @return true if all labels will be formatted
    */
   public boolean isFormattedLabels()
   {
      return this.formattedLabels;
   }

   /**
    * Sets the remove missing values.
    *
    * @param removeMissingValues the new removes the missing values
    */
   public void setRemoveMissingValues(boolean removeMissingValues)
   {
      this.removeMissingValues = removeMissingValues;
   }

   /**
    * Checks if is removes the missing values.
    *
    * @return true, if is removes the missing values
    */
   public boolean removeMissingValues()
   {
      return this.removeMissingValues;
   }
}
