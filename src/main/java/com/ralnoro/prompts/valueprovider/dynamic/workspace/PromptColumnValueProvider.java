package com.ralnoro.prompts.valueprovider.dynamic.workspace;

import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.datatypes.StringType;
import com.ralnoro.models.CacheException;
import com.ralnoro.models.SequentialCache;
import com.ralnoro.prompts.DataProviderInterface;
import com.ralnoro.prompts.DynamicListSearchInterface;
import com.ralnoro.prompts.DynamicPromptValueContextInterface;
import com.ralnoro.prompts.DynamicValueProviderInterface;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.PromptViewInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroup;
import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.prompts.simplesqlmodel.PromptValueOperand;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.prompts.valueprovider.dynamic.DataProviderUtil;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.ColumnAttributes;
import com.ralnoro.services.information.metadata.ColumnInterface;
import com.ralnoro.services.information.metadata.PhysicalTableInterface;
import com.ralnoro.services.information.metadata.SASLibraryInterface;
import com.ralnoro.storage.exception.ServerConnectionException;
import com.ralnoro.storage.simplesqlmodel.ColumnInfo;
import com.ralnoro.storage.simplesqlmodel.Expression;
import com.ralnoro.storage.simplesqlmodel.OperandInterface;
import com.ralnoro.storage.valueprovider.SearchCriteria;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueType;
import com.ralnoro.storage.valueprovider.workspace.ColumnValueProvider;
import com.ralnoro.util.Util;
import com.ralnoro.util.log.LoggerRepository;
import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.MetadataDescriptor;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.XmlUtil;
import com.ralnoro.util.xmlpersist.impl.PersistHelper;
import com.ralnoro.util.xmlpersist.impl.PersistenceFactory;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;

/**
 * Column value provider for prompts that finds its connection through the prompt context's
 * DataProvider, by table URL first and then by logical server name, and keeps any column formats
 * it resolves from table metadata.
 */
public class PromptColumnValueProvider
   extends ColumnValueProvider
   implements DynamicValueProviderInterface, DynamicListSearchInterface
{
   private static final long serialVersionUID = -9180225292929874614L;
   private String tableUrl;
   private String logicalServerName;
   private boolean isFormatResolved;
   private String resolvedLabelFormat;
   private String resolvedValueFormat;
   
   /**
    * Default constructor
    */
   public PromptColumnValueProvider()
   {
      super();
   }
   
   /**
    * Creates a provider that uses the given user-supplied connection.
    */
   public PromptColumnValueProvider(Connection conn)
   {
      super(conn);
      this.isUserConnection = true;
      this.setThreshold(DataProviderUtil.DEFAULT_RELATIONAL_THRESHOLD);
   }
   
   /**
    * Constructor that takes as an argument the URL of the SAS table 
    * containing the label and value columns.
    * @param tableUrl SBIP URL of the SAS table.
    */
   public PromptColumnValueProvider(String tableUrl) 
   {
      super();
      this.setTableUrl(tableUrl);
      this.setThreshold(DataProviderUtil.DEFAULT_RELATIONAL_THRESHOLD);
   }

 
   public String getTableUrl()
   {
      return this.tableUrl;
   }
   
   /**
    * Sets the URL of the SAS table from which the values being
    * presented on the Prompt will be retrieved.
    * @param sbipUrl the SBIP URL of the PhysicalTable
    */
   public void setTableUrl(String sbipUrl)
   {
      // The incoming URL is normalised before comparison, so setting the same table in a different
      // form fires no change event.
      String tempTableUrl = PersistHelper.parseSBIPUrl(sbipUrl);
      String oldValue = this.tableUrl;
      if (Util.unequal(tempTableUrl, this.tableUrl))
      {
         this.tableUrl = tempTableUrl;
         getLogger().debug("setTableUrl()", tableUrl);
         this.propertyChangeSupport.firePropertyChange("sbipUrl", oldValue, tempTableUrl);
         // Changing the table drops the current connection, so the next request reconnects to the
         // new table's server.
         this.connection = null;
      }
   }
   
   /**
    * @param logicalServerName The logicalServerName to set.
    */
   public void setLogicalServerName(String logicalServerName) 
   {
      this.logicalServerName = logicalServerName;
   }

   /**
    * @return Returns the logicalServerName.
    */
   public String getLogicalServerName() 
   {
      return logicalServerName;
   }

   public String getDefinitionElementName()
   {
      return "PromptColumnValueProvider";
   }
   
   public boolean isSearchable(Locale locale,
                               DynamicPromptValueContextInterface dynamicPromptValueContext)
                        throws ValueProviderException
   {
      // The label data type is looked up once. After it resolves, later calls answer from the
      // stored value without opening a connection.
      if (this.labelDataType == null)
      {
         try
         {
            // check to see if a live DataProvider can be used to 
            // create a connection to the column's table
            // if so set the connection using the PhysicalTableInterface
            this.setConnection(dynamicPromptValueContext);
            this.labelDataType = findDataType(this.getSearchColumn());
            this.getLogger().debug("getDataType:DataType=" + this.labelDataType);
         }
         catch (ServerConnectionException se)
         {
            this.getLogger().warn("Cannot resolve data type");
         }
         catch (ValueProviderException se)
         {
            this.getLogger().warn("Cannot resolve data type");
         }
         finally
         {
            try
            {
            // close a connection opened by this provider
            if (!this.isUserConnection && (this.connection != null) &&
                !this.connection.isClosed())
            {
               this.connection.close();
               this.connection = null;
            }
            }
            catch (SQLException se)
            {
               this.getLogger().error(se.getMessage(), se);
            }
         }
      }
      // Only string-typed search columns can be searched. An unresolved type, for example after a
      // connection failure, counts as not searchable.
      return (this.labelDataType == null) ? false : 
         (this.labelDataType instanceof StringType);

   }
   
   public DataTypeInterface getDataType(
      DynamicPromptValueContextInterface dynamicContext) throws ValueProviderException
   {
      // The value data type is resolved once and kept. It stays null, and the next call tries
      // again, when the connection or lookup fails.
      if (this.valueDataType == null)
      {
         try
         {
            // check to see if a live DataProvider can be used to 
            // create a connection to the column's table
            // if so set the connection using the PhysicalTableInterface
            this.setConnection(dynamicContext);
            this.valueDataType = findDataType(this.getValueColumn());
            this.getLogger().debug("getDataType:DataType=" + this.valueDataType);
         }
         catch (ServerConnectionException se)
         {
            this.getLogger().warn("Cannot resolve data type");
         }
         catch (ValueProviderException se)
         {
            this.getLogger().warn("Cannot resolve data type");
         }
         finally
         {
            try
            {
            // close a connection opened by this provider
            if (!this.isUserConnection && (this.connection != null) &&
                !this.connection.isClosed())
            {
               this.connection.close();
               this.connection = null;
            }
            }
            catch (SQLException se)
            {
               this.getLogger().error(se.getMessage(), se);
            }
         }
      }
      return this.valueDataType;
   }
   
   /**
    * Returns a Collection of the prompt definitions referenced by the
    * where clause of this Value Provider.
    * 
    * @param locale Locale of the User for which the calculation is required
    * @param dynamicPromptValueContext The Prompting context for which the calculation 
    * is being performed
    * 
    * @return Collection Containing zero or more PromptDefinitionInterface objects;
    * empty if there are no dependent prompts.
    */
   public Collection getDependentPrompts(Locale locale,
                                     DynamicPromptValueContextInterface dynamicPromptValueContext)
   {
      List dependentPrompts = new ArrayList();
      // With no where clause, the result is an empty list and never null.
      if (whereClause != null)
      {
         OperandInterface op = whereClause.getCondition();
         if (op instanceof Expression)
         {
            // walk the expression tree to find any prompts used.
            Expression exp = (Expression)op; 
            promptsFromExpression(exp, dependentPrompts);
         }
      }
      return dependentPrompts;
   }
   
   /**
    * Walks the condition tree depth-first and collects every prompt definition referenced by a
    * prompt value operand. A prompt referenced more than once appears once for each reference.
    */
   private void promptsFromExpression(Expression exp, List prompts)
   {
      List operands = exp.getOperands();
      Iterator iter = operands.iterator();
      while (iter.hasNext())
      {
         OperandInterface operand = (OperandInterface)iter.next();
         if (operand instanceof Expression)
         {
            promptsFromExpression((Expression)operand, prompts);
         }
         else if (operand instanceof PromptValueOperand)
         {
            PromptValueOperand promptValueOperand = 
               (PromptValueOperand)operand;
            prompts.add(promptValueOperand.getPromptDefinition());
         }
      }
   }
   
   private boolean isAllDependentPromptValuesSet(DynamicPromptValueContextInterface dynamicPromptValueContext,
         Locale locale)
   {
     
      Collection dependentPrompts = getDependentPrompts(locale, dynamicPromptValueContext);
      // First check to see if there are any dependent prompts
      if ((dependentPrompts == null) || (dependentPrompts.isEmpty()))
      {
         return true;
      }
      else if ((dynamicPromptValueContext == null) ||
               (dynamicPromptValueContext.getPromptValues() == null))
      {
         // We have Dependent Prompts and their value is not set therefore
         // we should not correlate
         return false;
      }
      PromptValuesInterface promptValues = dynamicPromptValueContext.getPromptValues();
      
      // iterate the dependent prompts to check if all the values have been set.
      // If any one of the values are not set then return false.
      // If for all prompts the values are set then return true; 
      Iterator iter = dependentPrompts.iterator();
      while (iter.hasNext())
      {
         PromptDefinitionInterface dependentPrompt = null;
         Object obj = iter.next();
         // Entries may be prompt names or definitions. A name that cannot be resolved is skipped
         // and does not block the query.
         if (obj instanceof String)
         {
            dependentPrompt = promptValues.getPromptDefinition((String)obj, true);
         }
         else
          {
             dependentPrompt = (PromptDefinitionInterface)obj;
          } 
          if (dependentPrompt != null)
          {
             if (!promptValues.isPromptValueAvailable(dependentPrompt))
            {
               // There is a dependent value that is not set
               // Return false;
               return false;
            }
          }
      }
      // All dependent values are set
      return true;
   }
   
   /**
    * Returns the list of values starting at index 0, limited by the threshold.
    * 
    * @param locale Locale of the User for which values are required
    * @return An Object containing the list of values.
    */
   public Object getValues(Locale locale)
                    throws ValueProviderException
   {
      return getValues(locale, null, null, ValueType.LIST, 0, getThreshold());
   }
     
   /**
    * Returns an Object containing a list of values.
    * 
    * @param locale Locale of the User for which values are required
    * @param pageNumber The start position of the values being returned.
    * @param pageSize The number of values being returned.
    * 
    * @return An Object containing the list of values.
    */
   public Object getValues(Locale locale, int pageNumber, int pageSize)
                    throws ValueProviderException
   {
      return getValues(locale, null, null, ValueType.LIST, pageNumber, pageSize);
   }


/**
 * Returns an Object containing a list of values matching the search criteria.
 * @param locale
 * @param searchCriterion - search criteria for the type of data requested
 * @param pageNumber - The start position of the values being returned.
 * @param pageSize - The number of values being returned.
 * @return An Object containing the list of values.
 * 
 */
 
   public Object getValues(Locale locale, SearchCriteria searchCriterion, 
                           int pageNumber, int pageSize)
   throws ValueProviderException
   {
       return getValues(locale, null, null, searchCriterion, pageNumber, pageSize);
   }


   public Object getValues(Locale locale, SearchCriteria searchCriteria)
            throws ValueProviderException
   {
       return getValues(locale, null, null, searchCriteria, 0, getThreshold());
    }
   
   public Object getValues(Locale locale, 
                           DynamicPromptValueContextInterface dynamicPromptValueContext,
                           SearchCriteria searchCriteria)
                    throws ValueProviderException
   {
       return getValues(locale, null, dynamicPromptValueContext, searchCriteria, 0, getThreshold());
   }

 
   /**
    * Returns a list of values. A ValueType.TREE return type is not supported.
    * 
    * @param locale Locale of the User for which PromptValue objects are required
    * @param returnType Indicates that a List is being requested
    * @param pageNumber The start position of the values being returned.
    * @param pageSize The number of values being returned.
    * @return Object A Collection containing the list of values.
    */
   public Object getValues(Locale locale, ValueType returnType, int pageNumber, int pageSize)
                    throws ValueProviderException
   {
      return getValues(locale, null, null, returnType, pageNumber, pageSize);
   }
   
   public Object getValues(Locale locale, 
                           DynamicPromptValueContextInterface dynamicPromptValueContext,
                           ValueType valueType)
                    throws ValueProviderException
   {
      return getValues(locale, null, dynamicPromptValueContext, valueType, 
                       0, getThreshold());
   }
   
   /**
    * Returns a list of values, taking into consideration the prompt values
    * of the given context. A ValueType.TREE return type is not supported.
    * 
    * @param locale Locale of the User for which PromptValue objects are required
    * @param dynamicPromptValueContext - a context inside of which the call is being made
    * @param returnType Indicates that a List is being requested
    * @param pageNumber The start position of the values being returned.
    * @param pageSize The number of values being returned.
    * 
    * @return Object A Collection containing the list of values.
    */
   public Object getValues(Locale locale, 
                           DynamicPromptValueContextInterface dynamicPromptValueContext,
                           ValueType returnType, int pageNumber, int pageSize)
                    throws ValueProviderException
   {
      return getValues(locale, null, dynamicPromptValueContext, returnType, pageNumber, pageSize);
   }

   public Object getValues(Locale locale, 
                           DynamicPromptValueContextInterface dynamicPromptValueContext,
                           SearchCriteria searchCriteria,
                           int pageNumber, int pageSize)
                    throws ValueProviderException
   {
      return getValues(locale, null, dynamicPromptValueContext, searchCriteria, pageNumber, pageSize);
   }
   
   public Object getValues(Locale locale, PromptViewInterface promptView, 
                           DynamicPromptValueContextInterface dynamicPromptValueContext,
                           SearchCriteria searchCriterion,
                           int pageNumber, int pageSize)
                    throws ValueProviderException
   {
      return getValuesAsList(locale, promptView, dynamicPromptValueContext, searchCriterion, 
                             pageNumber, pageSize);
   }
   
   public Object getValues(Locale locale, PromptViewInterface promptView, 
                           DynamicPromptValueContextInterface dynamicPromptValueContext,
                           ValueType returnType)
                    throws ValueProviderException
   {
      return getValues(locale, promptView, dynamicPromptValueContext, returnType, 
                       0, getThreshold());
   }
   
   public Object getValues(Locale locale, ValueType returnType)
   throws ValueProviderException
   {
       return getValues(locale, null, returnType);
   }
   
   public Object getValues(Locale locale, PromptViewInterface promptView, 
                           DynamicPromptValueContextInterface dynamicPromptValueContext,
                           ValueType returnType, int pageNumber, 
                           int pageSize)
                    throws ValueProviderException
   {
      if (returnType == ValueType.TREE)
      {
         throw new ValueProviderException(RB.getStringResource("RelationalDataItemValueProvider.UnsupportedMethodError.log"));  
      }
      return getValuesAsList(locale, promptView, dynamicPromptValueContext, null, pageNumber, pageSize);
   }

   private Collection getValuesAsList(Locale locale,
                        PromptViewInterface promptView, 
                        DynamicPromptValueContextInterface dynamicPromptValueContext,
                        SearchCriteria searchCriteria,
                        int pageNumber, int pageSize)
   throws ValueProviderException
   {
      try 
      {
         // A page size of zero returns an empty list before any connection is opened or any query
         // is built.
         if (pageSize == 0)
         {
            // nothing requested
            return Collections.EMPTY_LIST;
         }
         
         PromptValuesInterface promptValues = populateDefinitionValueMap(promptView, 
                                                      dynamicPromptValueContext);
         // A null result means at least one dependent prompt has no value yet, so no query is run
         // and an empty list is returned.
         if (promptValues == null)
         {
            // There is no need to try for the query as all dependent prompt
            // values are not set.
            return Collections.EMPTY_LIST;   
         }
         
         HashMap context = new HashMap(1);
         // The prompt values go into the query-building context under this key, so prompt operands
         // in the where clause can be replaced with their current values.
         context.put("PROMPT_VALUES_OPERAND_CONTEXT", promptValues);

         // check to see if a live DataProvider can be used to 
         // create a connection to the column's table
         // if so set the connection using the PhysicalTableInterface
         this.setConnection(dynamicPromptValueContext);

         String query = super.buildQuery(context,searchCriteria);
         
         // A negative threshold is passed on to the server as is.
         int userThreshold = this.getThreshold() < 0? this.getThreshold() : pageSize;    
         
         Object[] values = super.getValuesFromServer(locale, query, pageNumber,
             userThreshold);
         // The returned list is fixed-size because it is backed by the server's array, so callers
         // cannot add to it or remove from it.
         List l = Arrays.asList(values); 
        return l;
      }
      catch (SQLException se)
      {
         LoggerRepository.getLogger(PromptColumnValueProvider.class.getName(), null).error(se.getMessage(), se);
         throw new ValueProviderException(se, se.getMessage());
      }
      catch (InvalidPromptValueException me)
      {
         LoggerRepository.getLogger(PromptColumnValueProvider.class.getName(), null).error(me.getMessage(), me);
         throw new ValueProviderException(me, me.getMessage());
      }
      catch (CacheException ce)
      {
         LoggerRepository.getLogger(PromptColumnValueProvider.class.getName(), null).error(ce.getMessage(), ce);
         throw new ValueProviderException(ce, ce.getMessage());
      }
      catch (ServerConnectionException ce)
      {
         LoggerRepository.getLogger(PromptColumnValueProvider.class.getName(), null).error(ce.getMessage(), ce);
         throw new ValueProviderException(ce, ce.getMessage());
      }
      finally
      {
         // Only a connection this provider opened itself is closed here. A user-supplied
         // connection is left open for its owner.
         try
         {
         // close a connection opened by this provider
         if (!this.isUserConnection && (this.connection != null) &&
             !this.connection.isClosed())
         {
            this.connection.close();
            this.connection = null;
         }
         }
         catch (SQLException se)
         {
            // The connection reference is dropped even when close fails, so the next call opens a
            // new connection and does not reuse a broken one.
            this.connection = null;
            this.getLogger().error(se.getMessage(), se);
         }

      }
           
   }
   


   
   /* 
    * Populate PromptValue Map used for the current request
    */
   private PromptValuesInterface populateDefinitionValueMap(
                  PromptViewInterface promptView,
                  DynamicPromptValueContextInterface dynamicPromptValueContext)
                  throws InvalidPromptValueException
   {
      PromptGroupInterface promptGroup = new PromptGroup(); 
      PromptValuesInterface promptValues = new PromptValues(promptGroup);
      
      // Without a view, the context's own prompt values are used as long as every dependent prompt
      // has a value. If the context has no values, an empty set built on a new group is used.
      if ((promptView == null) && (dynamicPromptValueContext != null))
      {
         if (!isAllDependentPromptValuesSet(dynamicPromptValueContext, Locale.getDefault()))
         {
            // There is a prompt dependent for which the value is not set.
            return null;
         }
         
         PromptValuesInterface pv = dynamicPromptValueContext.getPromptValues();
         if (pv != null)
         {
            promptValues = pv;
         }
      }
      else if ((promptView != null) && (dynamicPromptValueContext != null))
      {
         // check promptView and get dependent prompts
         
         if (!dynamicPromptValueContext.isValueSetForAllDependentPromptViews(promptView))
         {
            // There is a dependent prompt whose value is still not set. Hence no correlation.
            return null;
         }
            Collection dpv = dynamicPromptValueContext.getDependentPromptViews(promptView);
            Iterator dpvItor = dpv.iterator();
            while (dpvItor.hasNext())
            {
               PromptViewInterface dependentPromptView = 
                  (PromptViewInterface)dpvItor.next();
               promptValues.getPromptGroup().addPromptDefinition(
                                  dependentPromptView.getPromptDefinition());
               if (!dependentPromptView.getPromptDefinition().isFixed())
               {
                  Object obj = dependentPromptView.getPromptValue();
                  promptValues.setPromptValue(dependentPromptView.getPromptDefinition(), obj);
               }
           }
      }
      return promptValues;
   }
   
   
   /**
    * Configures the maximum size and look-ahead of the primary cache from
    * the threshold, preferring the relational list threshold of the
    * data provider when one is set.
    * @param primaryCache
    * @param dyp
    */
   protected void calculateThreshold(SequentialCache primaryCache, DynamicPromptValueContextInterface dyp)
   {
      int userThreshold = this.getThreshold();
       if( dyp != null)
       {
           DataProviderInterface dp = dyp.getDataProvider();
           if( dp instanceof DataProvider)
           {
                Map thresholdMap = ((DataProvider)dp).getThresholdMap();
                // The data provider's relational list threshold takes the place of this provider's
                // own threshold when the map has one. For example, a mapped value of 200 sets both
                // the cache size and the look-ahead to 200.
                if( thresholdMap != null && thresholdMap.containsKey( DataProviderUtil.RELATIONAL_LIST_THRESHOLD))
                {
                    userThreshold = ((Integer)thresholdMap.get( DataProviderUtil.RELATIONAL_LIST_THRESHOLD)).intValue();
                }
           }
       }
        int maxCacheSize = userThreshold;
        int bufferLookAhead = userThreshold;
        try
        {
            // The trailing -1 arguments are passed to configureCache as given. If configuration
            // fails, only a warning is logged and the cache keeps its defaults.
            primaryCache.configureCache(maxCacheSize, bufferLookAhead, -1, -1, -1);
        }
        catch (CacheException ce)
        {
           this.getLogger().warn("Error trying to configure cache, default lookahed and size " +
                   "will be used");
        }
   }
   
    
   /* 
    * Sets the connection identified by the table URL, or else by the
    * logical server name.
    */
   private void setConnection(DynamicPromptValueContextInterface dynamicPromptValueContext)
      throws ServerConnectionException, ValueProviderException
   {
      try
      {

         // A new connection is looked up only when none is open. A null context leaves the current
         // connection unchanged.
         if ((dynamicPromptValueContext != null) &&
             ((this.connection == null) || (this.connection.isClosed())))
         {
            DataProviderInterface dataprovider = 
               dynamicPromptValueContext.getDataProvider();
            if (dataprovider != null)
            {
                // The table URL takes priority. The logical server name is used only when no table
                // URL is set.
                if (!isEmpty(this.tableUrl))
                {
                   // The DataProvider cast assumes that the context's provider is that
                   // implementation. Any other implementation throws ClassCastException here.
                   this.connection = 
                      ((DataProvider)dataprovider).getConnectionForTableURL(this.tableUrl);
                   
                   PhysicalTableInterface physicalTable = 
                      ((DataProvider)dataprovider).getPhysicalTable(this.tableUrl);
                    setNeedQuoting(DataProviderUtil.needQuoting(physicalTable));
                    // Column formats are resolved from metadata once. consumeAttributes resets the
                    // flag so they are resolved again after the definition is reloaded.
                    if (!this.isFormatResolved)
                    {
                        resolveColumnFormats(physicalTable);
                    }
                   SASLibraryInterface library = 
                      DataProviderUtil.getLibrary(physicalTable);
                   // Library and table name are taken from metadata each time a connection is
                   // made, so the query names the table that the URL points to.
                   this.libref = library.getLibref();
                   this.tableName = physicalTable.getTableName();
                }
                else if (!isEmpty(this.getLogicalServerName()))
                {
                   this.connection = (Connection)((DataProvider)dataprovider).
                                            getConnection(this.getLogicalServerName());
                }
             } 
           }
      }
      catch(ServiceException re)
      {
         this.getLogger().error(re.getMessage(), re);
         throw new ServerConnectionException(re, re.getMessage());
      }
      catch (RemoteException re)
      {
         this.getLogger().error(re.getMessage(), re);
         throw new ServerConnectionException(re, re.getMessage());
      }
      catch (SQLException re)
      {
         this.getLogger().error(re.getMessage(), re);
         throw new ServerConnectionException(re, re.getMessage());
      }
   }
   
   protected String getLabelFormat()
   {
      String format = null;
      if (this.labelColumn != null)
      {
          // A format resolved from metadata takes priority over the format configured on the
          // column.
          if( this.resolvedLabelFormat != null)
          {
              format = this.resolvedLabelFormat;
          }
          else
          {
              format = this.labelColumn.getFormat();
          }
      }
      return format;
   }
   
   protected String getValueFormat()
   {
      String format = null;
      if (this.valueColumn != null)
      {
          if( this.resolvedValueFormat != null)
          {
              format = this.resolvedValueFormat;
          }
          else
          {
              format = this.valueColumn.getFormat();
          }
       }
      return format;
   }
   
   /**
    * Checks that the label and value columns exist in the table, ignoring case, and throws
    * ValueProviderException naming the first column not found. Where a column's format contains
    * the default format marker, it is replaced with the SAS format stored in metadata.
    */
   private void resolveColumnFormats(PhysicalTableInterface physicalTable )
   throws ServiceException, RemoteException, ValueProviderException
   {
       List columns = physicalTable.getColumns();
       ColumnInterface lc = null;
       if (this.labelColumn != null)
       {
           // fall back to the value column when the label column has no name
           String columnName = this.labelColumn.getName();
           // When the label column has no name, the value column is matched against the table in
           // its place.
           if (columnName == null || columnName.length() == 0)
           {
              columnName = this.valueColumn.getName();
           }
           lc = getColumn(columns, columnName);
           if (lc == null)
           {
              String msg = MessageFormat.format(
                               RB.getStringResource("PromptColumnValueProvider.invalidColumnError.fmt"),
                                new String[]{ columnName });
              throw new ValueProviderException(msg);
           }
       }
       ColumnInterface vc = getColumn(columns, this.valueColumn.getName());
       if (vc == null)
       {
         String msg = MessageFormat.format(
                         RB.getStringResource("PromptColumnValueProvider.invalidColumnError.fmt"),
                          new String[]{ this.valueColumn.getName() });
         throw new ValueProviderException(msg);
       }
       
       if ( ( isFormatLabels()) && (this.labelColumn != null) &&
            ( this.labelColumn.getFormat().indexOf( ColumnInfo.DEFAULT_FORMAT) >= 0) )
       {
           this.resolvedLabelFormat = getDefaultFormatFromMetadata(lc);
       }
       if ( (isFormatValues()) && (this.valueColumn.getFormat().indexOf(ColumnInfo.DEFAULT_FORMAT) >= 0) )
       {
           this.resolvedValueFormat = getDefaultFormatFromMetadata(vc);
       }
       // The flag is set only after both columns are found. A failed lookup leaves it false, so
       // resolution is tried again on the next connection.
       this.isFormatResolved = true;
   }

   private String getDefaultFormatFromMetadata(ColumnInterface c) throws ServiceException, RemoteException
   {
       ColumnAttributes ca =  c.getColumnAttributes();
       String format = ca.getSasFormat();
       return format;
   }
   
   private ColumnInterface getColumn(List columns, String columnName) throws RemoteException
   {
       ColumnInterface mc = null;
       Iterator iter = columns.iterator();
       while( iter.hasNext())
       {
           ColumnInterface c = (ColumnInterface)iter.next();
           // Matching ignores case, and the first matching column wins.
           if( c.getName().equalsIgnoreCase( columnName))
           {
               mc = c;
               break;
           }
       }
       return mc;
   }
   

   public Object clone() throws CloneNotSupportedException
   {
      PromptColumnValueProvider clone = (PromptColumnValueProvider) super.clone();

      clone.tableUrl = tableUrl;
      clone.logicalServerName = logicalServerName;
      return clone;
   }
   
   /**
    * Accepts an AttributesProvider bean and consumes the attributes in the
    * provided bean in order to set the properties of the object implementing
    * the interface.
    * @param provider An AttributesProvider object
    */
   public void consumeAttributes(AttributesProvider provider)
   {
      super.consumeAttributes(provider);
      // The URL is parsed here and again inside setTableUrl. Parsing must accept the
      // already-parsed form for this to work.
      this.setTableUrl(PersistHelper.parseSBIPUrl(provider.consumeAttr("tableUrl")));
      this.getLogger().debug("Running consumeAttributes().");
      this.setLogicalServerName(provider.consumeAttr("logicalServerName"));
      // Formats resolved earlier are cleared because the reloaded columns or table may differ.
      this.isFormatResolved = false;
      this.resolvedLabelFormat = null;
      this.resolvedValueFormat = null;
   }

   protected void writeDefinition(Element element, PromptsWritingContext writingContext)
         throws BackingStoreException
   {
      super.writeDefinition(element, writingContext);
      XmlUtil.setAttr(element, "logicalServerName", this.getLogicalServerName());
      if (null != this.getTableUrl())
      {
         // The URL is written with a URL:: prefix, which setTableUrl's parsing is relied on to
         // read back.
         XmlUtil.setAttr(element, "tableUrl", "URL::" + this.getTableUrl());
      }
   }

   protected void writeMetadataDescriptor(PromptsWritingContext writingContext)
   {
      if (null != this.getTableUrl())
      {
         this.getLogger().debug("writing metadata descriptor for table URL");
         MetadataDescriptor md = PersistenceFactory.newMetadataDescriptor(this.getLoggerFactory());
         Map info = new HashMap();
         info.put("SBIP_URL", this.getTableUrl());
         md.setAdditionalInfo(info);
         // A physical-table descriptor is registered only when a table URL is set. Providers that
         // use a logical server name add none.
         md.setType("PHYSICAL_TABLE");
         writingContext.addMetadataDescriptor(md);
      }
   }
}
