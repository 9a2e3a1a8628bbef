package com.ralnoro.storage.iquery;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.prompts.definitions.TextDefinition;
import com.ralnoro.prompts.valueprovider.dynamic.iq.IQIdentityValueProvider;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;
import com.ralnoro.util.UserInfoInterface;
import com.ralnoro.util.ValidateArg;
import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.log.LoggerRepository;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// CLOVER:OFF
public class IQUeryUtil
{

    private static Map mapMetaDataCache = null;
    private static CommonLoggerInterface log = null;
    // Column indices used in retrieved data from getValues.
    private static final int GET_VALUES_NAME_COL = 0;
    /**
     * Column 3 of a getAuthorizations values row is the null flag; only the value "0" (compared
     * ignoring case) means the value in column 2 is present.
     */
    private static final int GET_VALUES_VALUE_COL = 2;
    private static final int GET_VALUES_NULL_COL = 3;
    private static final String GET_VALUES_NULL_FALSE = "0";

    static
    {
        // Access-ordered LinkedHashMap: every get moves the entry to the end, so iterating from
        // the start visits least recently used entries first. The synchronized wrapper guards
        // single calls; the lookup-then-insert sequence is also guarded by locking the map itself.
        mapMetaDataCache = Collections
                .synchronizedMap(new LinkedHashMap(1000, 0.75F, true));
    }

    private IQUeryUtil()
    {
    }

    /**
     * gets the legend members for a rule.
     * 
     * @param dataItem
     * @return
     * @throws MetadataException
     * @throws ExecutionException 
     * @throws DataRetrievalException 
     */
    public static OLAPDataSetInterface getLegendMembers(DataItem dataItem)
            throws MetadataException, ExecutionException, DataRetrievalException, OLAPException
    {
        // Stays null if the query returns no result set for this selection id. The returned data
        // set is not closed here; the caller owns it.
        OLAPDataSetInterface olapDataSet = null;
        DataSelection dataSelection = null;

        try
        {
            BusinessModel businessModel = dataItem.getBusinessModel();
            dataSelection = DataSelectionFactory.newDataSelection(businessModel);

            DataItemReference dataItemRef = dataSelection.newDataItemReference(dataItem);
            dataItemRef.setSteps(dataItem.getSteps());
            //if legend is for a time dimension set the sort order to ascending.. This is for time dimensions.
            if (isTimeDimension(businessModel, dataItem))
            {
                // A sort direction is set only when the reference supports it, otherwise it keeps
                // its default. Time dimensions sort ascending so members come out in time order;
                // other items keep their natural member order.
                if (dataItemRef.isActionSupported(DataItemActionType.SORT_ASCENDING))
                    dataItemRef.setSortDirection(DataItemActionType.SORT_ASCENDING);
            }
            else
            {
                if (dataItemRef.isActionSupported(DataItemActionType.SORT_NONE))
                    dataItemRef.setSortDirection(DataItemActionType.SORT_NONE);
            }
            dataSelection.addResultItem(dataItemRef, Role.COLUMN);
            dataSelection.addBusinessItem(dataItemRef);
            List selectionList = new ArrayList();
            selectionList.add(dataSelection);

            //execute dataSelection.
            QueryConnector connector = new QueryConnector();
            // Results are keyed by data selection id, so the lookup below must use the id of the
            // selection that was passed in.
            Map results = connector.retrieveQueryResultMap(selectionList);
            ResultSetInterface iqResultSet = (ResultSetInterface) results.get(dataSelection
                    .getID());
            //Fetch data from resultset
            olapDataSet = (OLAPDataSetInterface) iqResultSet.getResultSet();
        }
        finally
        {
            // The selection is disposed even when the query fails. The result set obtained from it
            // is returned after disposal.
            if (dataSelection != null)
            {
                dataSelection.dispose();
            }
        }
        return olapDataSet;
    }

    /**
     * This method will return true if data item is a time dimension
     * 
     * @param businessModel
     * @param dataItem
     * @return boolean
     * @throws OLAPException
     */
    public static boolean isTimeDimension(BusinessModel businessModel, DataItem dataItem)
            throws OLAPException
    {
        return BusinessQueryToOLAPDataSetAdapter.isTimeDimension(businessModel, dataItem);
    }

    /**
     * This method will return dimension type
     * 
     * @param businessModel
     * @param dataItem
     * @return int
     * @throws OLAPException
     */
    public static int getDimensionType(BusinessModel businessModel, DataItem dataItem)
            throws OLAPException
    {
        return BusinessQueryToOLAPDataSetAdapter.getDimensionType(businessModel, dataItem);
    }

    /**
     * This method will return levels for a given data item
     * 
     * @param dataItem
     *            DataItem
     * @return LevelInterface[]
     */
    public static LevelInterface[] getLevels(DataItem dataItem)
    {
        // Returns null for a null item, a model with no cube source, no metadata interface, or any
        // metadata or OLAP error; these errors are swallowed on purpose.
        LevelInterface[] levels = null;
        MetadataInterface metadata = null;
        if (dataItem != null)
        {
            try
            {
                BusinessModel businessModel = dataItem.getBusinessModel();

                // Only the first cube data source of the model is used.
                List sources = businessModel.getObjects(1,
                        DataSourceCube.class);

                if (!sources.isEmpty())
                {
                    DataSourceCube dataSource = (DataSourceCube) sources
                            .get(0);
                    String cubeName = dataSource.getCube().getCubeName();

                    metadata = BusinessQueryOLAPUtil.getMetadataInterface(businessModel);
                    if (metadata != null)
                    {
                        String hierarchyName = BusinessQueryOLAPUtil.getHierarchyName(
                                businessModel, dataItem);
                        Filter filter = new Filter();
                        filter.setCubeName(cubeName);
                        filter.setUniqueHierarchyName(hierarchyName);

                        try
                        {
                            levels = metadata.getLevels(filter);
                        }
                        catch (OLAPException oe)
                        {
                            // No need to print any trace
                        }
                    }
                }
            }
            catch (MetadataException me)
            {
                // No need to print any trace
            }
            catch (IQueryServicesException ie)
            {
                // No need to print any trace
            }
            finally
            {
                // The metadata interface is always released once acquired, including when
                // getLevels throws.
                if (metadata != null)
                {
                    BusinessQueryOLAPUtil.releaseMetadataInterface(metadata);
                }
            }
        }
        return levels;
    }

    public static InformationMapMetaData getInfoMapMetaData(String entityKey, 
            long modifyTime, RepositoryInterface repos)
    {
        
        if (entityKey == null)
        
            return null;
        
        
        
        InformationMapMetaData metaData = null;
        
        // The key joins the entity key and the modify time with no separator, so a changed modify
        // time yields a new key and the older entry simply ages out. For example, key "abc" with
        // time 17 gives "abc17", the same key as "abc1" with time 7.
        String cacheKey = new StringBuffer().append(entityKey).append(modifyTime).toString();
        
        try 
        {
            // Lock the cache map so the check, fetch and insert run as one step; two callers
            // missing on the same key will not both fetch and put. The repository fetch runs while
            // the lock is held, so a slow fetch blocks every other cache lookup.
            synchronized (mapMetaDataCache)
            {
                metaData = (InformationMapMetaData) mapMetaDataCache.get(cacheKey);
                if (metaData == null)
                {
                    // A cache hit is returned even when repos is null; a null repository only
                    // matters on a miss.
                    if (repos == null)
                    {
                        return null;
                    }
                    
                    Object reposItem = repos.fetch(entityKey);
                    
                    // Items that are not BriefInformationMap, including a null fetch result,
                    // return null and are not cached, so the next call fetches again.
                    if (!(reposItem instanceof BriefInformationMap))
                        return null;
                    
                    StructureOfData structure = ((BriefInformationMap) reposItem).getStructure();
                    
                    if (structure == null)
                        return null;
                    
                    metaData = new InformationMapMetaData();
                    
                    metaData.setOLAP(structure.isOLAP());
                    
                    metaData.setRelational(structure.isRelational());
                    
                    mapMetaDataCache.put(cacheKey, metaData);
                    
                    // Trim after inserting: once the map holds 500 or more entries, the 100 least
                    // recently used are dropped. For example, reaching 500 leaves 400.
                    enforceCacheMaxSize(mapMetaDataCache, 500, 100);
                }
            }
        }
        catch(ServiceException se)
        {
           getLog().error(se.getMessage(), se);
        }
        catch(RemoteException re)
        {
           getLog().error(re.getMessage(), re);
        }
       
        return metaData;
    }
    
    
    /**
     * Same cache and rules as the repository overload, with the item fetched from a server
     * instead. Both overloads share one cache, so the same key returns the entry cached by either
     * of them.
     */
    public static InformationMapMetaData getInfoMapMetaData(String entityKey, 
            long modifyTime, ServerInterface server)
    {
        
        if (entityKey == null)
        
            return null;
        
        InformationMapMetaData metaData = null;
        
        String cacheKey = new StringBuffer().append(entityKey).append(modifyTime).toString();
        
        try 
        {
            synchronized (mapMetaDataCache)
            {
                metaData = (InformationMapMetaData) mapMetaDataCache.get(cacheKey);
                if (metaData == null)
                {
                    if (server == null)
                    {
                        return null;
                    }
                    
                    Object reposItem = server.fetch(entityKey);
                    
                    if (!(reposItem instanceof BriefInformationMap))
                        return null;
                    
                    StructureOfData structure = ((BriefInformationMap) reposItem).getStructure();
                    
                    if (structure == null)
                        return null;
                    
                    metaData = new InformationMapMetaData();
                    
                    metaData.setOLAP(structure.isOLAP());
                    
                    metaData.setRelational(structure.isRelational());
                    
                    mapMetaDataCache.put(cacheKey, metaData);
                    
                    enforceCacheMaxSize(mapMetaDataCache, 500, 100);
                }
            }
        }
        catch(ServiceException se)
        {
           getLog().error(se.getMessage(), se);
        }
        catch(RemoteException re)
        {
           getLog().error(re.getMessage(), re);
        }
       
        return metaData;
    }
    
    
    /**
     * Callers must hold the lock on mapMetaDataCache. The loop iterates the shared cache field
     * directly rather than the cache argument, so the two must be the same map. Removal starts
     * from the front, which holds the least recently accessed entries in the access-ordered map.
     */
    private static void enforceCacheMaxSize(Map cache, 
            int max, int numToRemove)
    {
        int size = cache.size();
        if (size < max)
            return;
        
       int count = 0;
       Iterator iterator = mapMetaDataCache.keySet().iterator();
       while (iterator.hasNext())
       {
         iterator.next();
         iterator.remove();
         if (++count >= numToRemove)
           break;
       }
    }
    
    /**
     * Lazy creation without a lock: two threads may each create a logger, which is harmless
     * because each just replaces the field.
     */
    private static CommonLoggerInterface getLog()
    {
        if (log == null)
            log = LoggerRepository.getLogger(IQUeryUtil.class.getName(),null);
        return log; 
    }
    
    /**
     * Gets the unique name of the first or last member of the given level
     * by running an MDX OPENINGPERIOD/CLOSINGPERIOD query against the cube.
     * 
     * @param isFirstWanted
     * @param cubeName
     * @param uniqueLevelName
     * @param connection
     * @return String
     */

    public static String getFirstLastMemberUniqueNameViaMDX(boolean isFirstWanted, 
            String cubeName,
            String uniqueLevelName, Object connection)
    {
        String firstLastMemberUniqueName = null;
        
        StringBuffer query = null;
        
        // Blank or null names, or a null connection, return null without running any query.
        if (cubeName != null && (!cubeName.trim().equals("")) && 
            uniqueLevelName != null && (!uniqueLevelName.trim().equals("")) &&
                connection != null)
        {
            query = new StringBuffer("SELECT ");
            if (isFirstWanted)
            {   
                query.append("OPENINGPERIOD(");
            }
            else /* LastWanted */
            {
                query.append("CLOSINGPERIOD(");
            }
            query.append(uniqueLevelName).append(") ON COLUMNS FROM ");
            // The cube name is wrapped in brackets and the level name is inserted as given, so the
            // level name must already be a full unique MDX name. For example, this builds "SELECT
            // OPENINGPERIOD(<level>) ON COLUMNS FROM [<cube>]".
            query.append("[").append(cubeName).append("]");
        }
        
        if (query == null)
        {
            return firstLastMemberUniqueName;
        }
        
        OLAPDataSet olapDataSet = null;
        try
        {
             olapDataSet = new OLAPDataSet(connection, query.toString());
            
            AxisInterface columnAxis = olapDataSet
                                                .getResultSetMetadata().getAxes(0, 1)[0];
            // Index -1 asks for all tuples and elements. Only the first element of the first
            // column tuple is read; an empty axis yields null.
            TupleInterface[] tempTuples = columnAxis.getTuples(0, -1);
            if (tempTuples.length > 0)
            {
                TupleElementInterface[] tupleElements = tempTuples[0].getElements(0, -1);
                if (tupleElements.length > 0)
                   {
                    firstLastMemberUniqueName  = tupleElements[0].getName();
                   }
            }
           
        }
        catch (OLAPException e)
        {   
            getLog().error(e.getMessage(), e);
        }
        finally
        {
            // The data set is closed even when reading it failed. A close error is logged, and any
            // name already read is still returned.
            if (olapDataSet != null)
            {
                try
                {
                    olapDataSet.close();
                }
                catch (OLAPException e){
                    getLog().error(e.getMessage(), e);
                }
            }
        }
        
        return firstLastMemberUniqueName;
    }
    
    /**
     * This method returns a list of names of identity prompts that are implied at 
     * the metadata server level.
     * 
     * @param repository, a reference to the metadata repository.
     * @return array of String arrays.
     * @throws RemoteException
     * @throws ServiceException
     */
    public static final String[][] getIdentityDrivenPropertyNames(final OMIRepositoryInterface repository)
    throws ServiceException, RemoteException
    {
        return repository.getAuthorizations("getIdentityDrivenPropertyNames", "" ,"" ,"" );
    }
    
    /**
     * Get the values of all the identity driven properties.
     * A map of all identity driven properties and their values.
     * @param repository
     * @return Map
     * @throws RemoteException
     * @throws ServiceException
     */
    public static final Map getIdentityDrivenPropertyValues(final OMIRepositoryInterface repository, LoggerFactoryInterface factory)
    throws ServiceException, RemoteException
    {
        ValidateArg.notNull ( repository, "repository" );
        CommonLoggerInterface logger = LoggerRepository.getLogger(IQUeryUtil.class.getName(), factory);
        // Build a list of nameInState values, each delimited by a comma.
        String[][] namesInfo = getIdentityDrivenPropertyNames(repository);
        // Each name is taken from column 0 of the name rows. Trimming runs after every append, so
        // only the ends of the growing string are trimmed, not the spaces around inner commas. For
        // example, names "A" and "B" give "A,B"; with no rows the result is "" and getValues is
        // called with an empty list.
        String commaDelimitedNames = "";
        for (int propRow = 0; propRow < namesInfo.length; propRow++)
    {
      if (commaDelimitedNames.length() > 0)
          commaDelimitedNames = commaDelimitedNames + ",";
      commaDelimitedNames = commaDelimitedNames + namesInfo[propRow][0];
          commaDelimitedNames = commaDelimitedNames.trim();
    }
    logger.debug("getIdentityDrivenPropertyValues() The comma-delimited names are:");
    logger.debug(commaDelimitedNames);

    // Get the authorization values for all the names.
    Map propsMap = getValues(repository, commaDelimitedNames);

    logger.debug("Authorizations returned from metadata:", Integer.toString(propsMap.size()));
        return propsMap;
    }
    
  /**
   * Get the value of a particular identity driven property for the given name.
   * 
   * @param repository
   * @param name identity driven property name in state
   * @return String a non null value if the property is defined, or null if its not a defined property.
   * @throws ServiceException
   * @throws RemoteException
   */
  public static final String getIdentityDrivenPropertyValue(final OMIRepositoryInterface repository, LoggerFactoryInterface factory, final String name)
  throws ServiceException, RemoteException
  {
    ValidateArg.notNull(repository,"repository");
    CommonLoggerInterface logger = LoggerRepository.getLogger( IQUeryUtil.class.getName(), factory);

    logger.debug("getIdentityDrivenPropertyValue()- name is:",name);

    // Get the authorization for all the names.
    Map propsMap = getValues(repository, name);

    // A name that was returned always maps to a non-null String here, "" when its null flag is
    // set, so a missing key is the only way to get null.
    if (propsMap.containsKey(name))
         logger.debug("Found a value for the name, although it might be null.");

    // It may return null if name is not defined, which is OK.
    return (String)propsMap.get(name);
  }  

  /**
   * Get the authorization values for each passed name in the list of names.
   * Return a map where the name is the key to the authorization value.
   * @param repository the meta data repository, which implieds the metadata server.
   * @param names comma seperated list of names in state
   * @return Map keyed on the name
   */
  private static Map getValues(OMIRepositoryInterface repository, String names) throws ServiceException, RemoteException {
      // For example,
      // ,SAS.DefaultPrinter,PRINTPAGEPRMPT, ,0,0,""
      // ,SAS.DefaultDestination,HTML, ,0,0,""
      // ,SAS.DefaultBrowser,avcbrowser, ,0,0,""
      // ,SAS.DefaultBlockWaitOption,1, ,0,0,""
      // ,SAS.DefaultErrorMessageOption,0, ,0,0,""
  String[][] valuesInfo = repository.getAuthorizations("getIdentityDrivenPropertyValues", "" ,names ,"" );  

  // Build a map with the names:values.
      // If column 3 is 0, then its not a null, otherwise its NULL.
      HashMap propsMap = new HashMap();
      for (int propRow = 0; propRow < valuesInfo.length; propRow++)
      {
         // Rows whose null flag is not "0" map to "", not null, so a defined property is always a
         // non-null value. A name repeated in the rows keeps its last value.
         String iddPropVal = "";
         if (valuesInfo[propRow][GET_VALUES_NULL_COL].equalsIgnoreCase(
                 GET_VALUES_NULL_FALSE))
         {
            iddPropVal = valuesInfo[propRow][GET_VALUES_VALUE_COL];
         }

         propsMap.put(valuesInfo[propRow][GET_VALUES_NAME_COL],iddPropVal);
      }
      return propsMap;
  }

  /**
   * Get the selectable identity driven prompts.
   * 
   * @param repository metadata repository
   * @param factory logger factory
   * @return list of TextDefinition for the identity driven prompts.
   * @throws ServiceException repository exception
   * @throws RemoteException if the repository has an issue.
   */
  public static List getIdentityDrivenPrompts(OMIRepositoryInterface repository, LoggerFactoryInterface factory)
    throws ServiceException, RemoteException{

    // Call metadata
    String[][] outInfo = getIdentityDrivenPropertyNames(repository);
  
    List list = new ArrayList();
    CommonLoggerInterface logger = LoggerRepository.getLogger( IQUeryUtil.class.getName(), factory);
    logger.debug("getIdentityDrivenPrompts() for list of size:", Integer.toString(outInfo.length));

      // Get the authorization for the name, and add it
      // as a fixed value to the result.
      for (int propRow = 0; propRow < outInfo.length; propRow++)
    {
      // The outInfo is a string array of URI,name, description, type
      String name = outInfo[propRow][0];
      logger.debug("create identity prompt for name:",name);
      
      TextDefinition def = new TextDefinition();
      def.setLoggerFactory(factory);
      def.setPromptLabel(name, Locale.getDefault());
      def.setPromptName(name);
      def.setPromptDescription(outInfo[propRow][1],Locale.getDefault());
      
      // Fixed and hidden: the user can neither see nor choose the value; it is filled in at run
      // time by the value provider.
      def.setFixed(true);
      
      // You can not see the value for identity driven props
      // since you don't know the value until you evaluate it in the state/context
      // where it will run.
      def.setHidden(true);
      
      // Adding this as user info so we can identity this prompt later.
      def.addUserInfo("IDENTITYDRIVEN", " ");
      
      IQIdentityValueProvider vp = new IQIdentityValueProvider();
      vp.setLoggerFactory(factory);
      // Here the provider is bound to the repository and the prompt name; the server overload
      // passes both through an options map instead.
      vp.initialize(repository, name);
      def.setValueProvider(vp);

      list.add(def);
    }
  
    // Return what we have.
    return list;
  }

  /**
   * This method returns a list of names of identity prompts that are implied at 
   * the metadata server level.
   * 
   * @param mdServer, a reference to the metadata server.
   * @return array of String arrays.
   * @throws RemoteException
   * @throws ServiceException
   */
  public static final String[][] getIdentityDrivenPropertyNames(final MetadataServerInterface mdServer)
    throws ServiceException, RemoteException
  {
    return mdServer.getAuthorizations("getIdentityDrivenPropertyNames", "" ,"" ,"" );
  }

  /**
   * Get the values of all the identity driven properties.
   * 
   * A map of all identity driven properties and their values.
   * 
   * @param mdServer
   * @return Map
   * @throws RemoteException
   * @throws ServiceException
   */
  public static final Map getIdentityDrivenPropertyValues(final MetadataServerInterface mdServer, LoggerFactoryInterface factory)
    throws ServiceException, RemoteException
  {

    ValidateArg.notNull ( mdServer, "server" );

    CommonLoggerInterface logger = LoggerRepository.getLogger(IQUeryUtil.class.getName(), factory);
  
    // Build a list of nameInState values, each delimited by a comma.
    String[][] namesInfo = getIdentityDrivenPropertyNames(mdServer);
    String commaDelimitedNames = "";
    for (int propRow = 0; propRow < namesInfo.length; propRow++)
    {
        if (commaDelimitedNames.length() > 0)
      commaDelimitedNames = commaDelimitedNames + ",";
        commaDelimitedNames = commaDelimitedNames + namesInfo[propRow][0];
      commaDelimitedNames = commaDelimitedNames.trim();
    }
  
    logger.debug("getIdentityDrivenPropertyValues() The comma-delimited names are:");
    logger.debug(commaDelimitedNames);

    // Get the authorization values for all the names.
    Map propsMap = getValues(mdServer,commaDelimitedNames);

    logger.debug("Authorizations returned from metadata:", Integer.toString(propsMap.size()));
    return propsMap;
  }

  /**
   * Get the value of a particular identity driven property for the given name.
   * 
   * @param mdServer
   * @param factory
   * @param name identity driven property name in state
   * @return String a non null value if the property is defined, or null if its not a defined property.
   * @throws ServiceException
   * @throws RemoteException
   */
  public static final String getIdentityDrivenPropertyValue(final MetadataServerInterface mdServer, LoggerFactoryInterface factory, final String name)
    throws ServiceException, RemoteException
  {

    ValidateArg.notNull(mdServer,"server");
    CommonLoggerInterface logger = LoggerRepository.getLogger( IQUeryUtil.class.getName(), factory);    

    logger.debug("getIdentityDrivenPropertyValue()- name is:",name);

    // Get the authorization for all the names.
    Map propsMap = getValues(mdServer, name);
    String value = (String)propsMap.get(name);
    
    if (logger.isDebugEnabled() && null != value)
    {
      logger.debug("Found a non-null value for the name.");
    }

    return value;
  }
  
  /**
   * Return a list of String object for each group that currently identifies
   * the given connection.
   * @param mdServer metadata server
   * @param factory 
   * @return List of String objects.
   * @throws ServiceException
   * @throws RemoteException
   */
  public static final List getIdentityGroups(final MetadataServerInterface mdServer,
                                             final LoggerFactoryInterface factory)
    throws ServiceException, RemoteException
  {
    ValidateArg.notNull ( mdServer, "server" );
    
    CommonLoggerInterface logger = LoggerRepository.getLogger(IQUeryUtil.class.getName(), factory);
    
    // Unlike getValues, a row whose null flag is set adds null, not "", so the list keeps one
    // entry per row, in row order.
    String[][] valuesInfo 
      = mdServer.getAuthorizations("getIdentityDrivenPropertyValues", "" ,"SAS.IdentityGroups" ,"" );

    // Build a list with the string groups for each metadata identity.
    // Column 2 is the string value.
    // Column 3 is null flag, 0 is false, not null, otherwise its NULL.
    ArrayList list = new ArrayList();
    
    for (int propRow = 0; propRow < valuesInfo.length; propRow++)
    {
      String iddPropVal = null;
       if (valuesInfo[propRow][GET_VALUES_NULL_COL].equalsIgnoreCase(
               GET_VALUES_NULL_FALSE))
       {
          iddPropVal = valuesInfo[propRow][GET_VALUES_VALUE_COL];
       }

       list.add(iddPropVal);
    }
    
    if (logger.isDebugEnabled())
        logger.debug("getIdentityGroups() returning a list sized:", Integer.toString(list.size()));
    // Return the list
    return list;
  }


  /**
   * Get the authorization values for each passed name in the list of names.
   * Return a map where the name is the key to the authorization value.
   * @param metadataServer the metadata server.
   * @param names comma seperated list of names in state
   * @return Map keyed on the name
   */
  private static Map getValues(MetadataServerInterface metadataServer, String names) 
    throws ServiceException, RemoteException 
  {
    // For example,
    // ,SAS.DefaultPrinter,PRINTPAGEPRMPT, ,0,0,""
    // ,SAS.DefaultDestination,HTML, ,0,0,""
    // ,SAS.DefaultBrowser,avcbrowser, ,0,0,""
    // ,SAS.DefaultBlockWaitOption,1, ,0,0,""
    // ,SAS.DefaultErrorMessageOption,0, ,0,0,""
    String[][] valuesInfo 
      = metadataServer.getAuthorizations("getIdentityDrivenPropertyValues", "" ,names, "" );  

    // Build a map with the names:values.
    // If column 3 is 0, then its not a null, otherwise its NULL.
    HashMap propsMap = new HashMap();
    for (int propRow = 0; propRow < valuesInfo.length; propRow++)
    {
      String iddPropVal = "";
      if (valuesInfo[propRow][GET_VALUES_NULL_COL].equalsIgnoreCase(
             GET_VALUES_NULL_FALSE))
      {
         iddPropVal = valuesInfo[propRow][GET_VALUES_VALUE_COL];
      }

      propsMap.put(valuesInfo[propRow][GET_VALUES_NAME_COL],iddPropVal);
    }
    return propsMap;
  }


  /**
   * Get the selectable identity driven prompts.
   * 
   * @param mdServer metadata server
   * @param factory logger factory
   * @return list of TextDefinition for the identity driven prompts.
   * @throws ServiceException mdServer exception
   * @throws RemoteException if mdServer has an issue.
   */
  public static List getIdentityDrivenPrompts(MetadataServerInterface mdServer, LoggerFactoryInterface factory)
    throws ServiceException, RemoteException
  {

    // Call metadata
    String[][] outInfo = getIdentityDrivenPropertyNames(mdServer);
  
    List list = new ArrayList();
    CommonLoggerInterface logger = LoggerRepository.getLogger( IQUeryUtil.class.getName(), factory);
    logger.debug("getIdentityDrivenPrompts() for list of size:", Integer.toString(outInfo.length));

    // Get the authorization for the name, and add it
    // as a fixed value to the result.
    for (int propRow = 0; propRow < outInfo.length; propRow++)
    {
      // The outInfo is a string array of URI,name,description,type
      String name = outInfo[propRow][0];
      logger.debug("create identity prompt for name:",name);
      
      TextDefinition def = new TextDefinition();
      def.setLoggerFactory(factory);
      def.setPromptLabel(name, Locale.getDefault());
      def.setPromptName(name);
      def.setPromptDescription(outInfo[propRow][1],Locale.getDefault());
      
      def.setFixed(true);
      
      // You can not see the value for identity driven props
      // since you don't know the value until you evaluate it in the state/context
      // where it will run.
      def.setHidden(true);
      
      // Adding this as user info so we can identity this prompt later.
      def.addUserInfo("IDENTITYDRIVEN", " ");
      
      IQIdentityValueProvider vp = new IQIdentityValueProvider();
      vp.setLoggerFactory(factory);
      
      // Link the md server and name to the provider here.
      Map options = new HashMap();
      // The option keys "SERVER" and "NAME" are read by the provider during initialize.
      options.put("SERVER",mdServer);
      options.put("NAME",name);
      vp.initialize(options);
      def.setValueProvider(vp);

      // Only the identity groups prompt may hold more than one value, since a user can belong to
      // many groups.
      if ("SAS.IdentityGroups".equals(name))
        def.setMaximumValueCount(Integer.MAX_VALUE);
      
      list.add(def);
    }
    
    // Return what we have.
    return list;
  }

  /**
   * Determine if the given prompt instance is a system identity prompt.
   * @param prompt
   * @return boolean true if it is an identity prompt, false otherwise.
   */
  public static boolean isSystemIdentityPrompt(Prompt prompt)
  {
      boolean isSystemIdentityPrompt = false;
      
      // A null prompt or a prompt with no definition counts as not an identity prompt. Only the
      // presence of the IDENTITYDRIVEN key matters, not its value.
      if (prompt == null || prompt.getPromptDefinition() == null)
          return isSystemIdentityPrompt;
      
      UserInfoInterface userInfo = prompt.getPromptDefinition().getUserInfo();
      
      if (userInfo != null && userInfo.contains("IDENTITYDRIVEN"))
           isSystemIdentityPrompt = true;

      return isSystemIdentityPrompt;
  }

}
