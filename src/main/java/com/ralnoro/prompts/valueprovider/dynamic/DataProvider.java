/*
 * Caches metadata lookups and server connections for the value providers that fill dynamic
 * prompts. Lookups such as getPhysicalTable, getPhysicalCube, getInformationMap and
 * getLibrefForLibrary first check urlToDataSourceMap. On a miss they fetch through the information
 * or query services and store the result under the URL they were given. Connections follow two
 * routes. With a user context, logical servers are found in the user's repositories, and sessions
 * or workspaces are kept in fsConnectionMap by server and user context; with host, port and
 * credentials, a metadata server connection is opened first and entries are kept in
 * nonfsConnectionMap by server name and user name. close() shuts the connections opened for its
 * current context and stored user, then empties the caches; most state is transient, so several
 * maps are re-created where they are found null.
 */
package com.ralnoro.prompts.valueprovider.dynamic;

import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.IMDXServerHelper;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataService;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.meta.SASOMI.IOMIHelper;
import com.ralnoro.metadata.remote.Cube;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdLibGenInterface;
import com.ralnoro.metadata.remote.MdModelUtil;
import com.ralnoro.metadata.remote.OLAPSchema;
import com.ralnoro.metadata.remote.SASLibrary;
import com.ralnoro.models.SequentialCache;
import com.ralnoro.models.datasources.BaseDataSource;
import com.ralnoro.models.datasources.BaseDataSourceColumn;
import com.ralnoro.models.datasources.DataSourceColumnInterface;
import com.ralnoro.models.datasources.DataSourceInterface;
import com.ralnoro.prompts.DynamicValueProviderInterface;
import com.ralnoro.prompts.ViewQueryCacheInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.ValueProviderDefinitionInterface;
import com.ralnoro.prompts.valueprovider.dynamic.iq.InfoMapItemsValueProvider;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactoryConfiguration;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionFactoryInterface;
import com.ralnoro.services.connection.ConnectionFactoryManager;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.connection.ManualConnectionFactoryConfiguration;
import com.ralnoro.services.connection.platform.PlatformConnectionFactoryConfiguration;
import com.ralnoro.services.connection.platform.PlatformConnectionFactoryInterface;
import com.ralnoro.services.connection.platform.PlatformConnectionFactoryManager;
import com.ralnoro.services.information.DAVRepositoryInterface;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.FilterComponent;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.browse.BrowseMetadata;
import com.ralnoro.services.information.metadata.ColumnAttributes;
import com.ralnoro.services.information.metadata.ColumnInterface;
import com.ralnoro.services.information.metadata.DataTableInterface;
import com.ralnoro.services.information.metadata.LogicalServerFilter;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.metadata.PhysicalTableInterface;
import com.ralnoro.services.information.metadata.SASLibraryInterface;
import com.ralnoro.services.information.metadata.ServerContextInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContext;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.exception.ServerConnectionException;
import com.ralnoro.storage.iquery.IQUeryUtil;
import com.ralnoro.storage.iquery.InformationMapMetaData;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.swing.models.ValueProviderModelAdapter;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;
import com.ralnoro.util.Strings;
import com.ralnoro.util.Util;
import com.ralnoro.util.ValidateArg;
import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.LoggerRepository;
import com.ralnoro.util.log.fs.ServicesLogFactory;
import com.ralnoro.util.xmlpersist.impl.PersistHelper;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.omg.CORBA.StringHolder;

/**
 * The DataProvider is a concrete implementation used for retrieving data. It
 * serves as a data cache and helper for the ValueProviders that can be used to
 * populate the dynamic prompts. This class is available to developers creating
 * their own ValueProviders.
 *
 */
public class DataProvider implements PromptDataProviderInterface, com.ralnoro.services.information.metadata.prompt.UserContextEnabledObject, java.io.Serializable, ViewQueryCacheInterface {
	  static final long serialVersionUID = 6731865367132377253L;

    /**
     * Shares the prefix of resource keys such as DataProvider.noServer.fmt that the messages below
     * look up through RB.
     */
    public static final String RB_KEY = "DataProvider.";

    /**
	 * The Metadata server used by this DataProvider
	 */
	private transient ServerInterface metadataServer = null;

	/** The logger used by this DataProvider */
	private transient CommonLoggerInterface logger = null;

    /**
     * Locale passed in its toString form when OLAP sessions are created; setUserContext sets it
     * from the user context, and the credential based OLAP methods fill it with
     * Locale.getDefault() when it is still null.
     */
    private java.util.Locale locale;
		
	/** The user context used to authenticate connections */
	private transient UserContextInterface userContext;
	
	/** IOM connection to omr and the repositoryID */	
	private String repositoryID;
    private transient String omrHost;
    private transient int omrPort;
	private transient String omrUserName;
	/**
	 * Holds the encoded password when SasPasswordString.encode succeeds in a constructor,
	 * otherwise the text as given; it is passed unchanged to every connection made with these
	 * stored credentials.
	 */
	private transient String omrPassword;
	/**
	 * Created once by establishOMRConnection and reused until close() sets it back to null, after
	 * which the next credential based call reconnects.
	 */
	transient ConnectionInterface omrConnection;
	
	/** JDBC connection */
	private transient com.ralnoro.storage.jdbc.JDBCConnection jdbcConnection;
	
	/** LIST THRESHOLDS */
	private Map thresholdMap;
	
	/** The connection map */
	private transient DataProvider.FSConnectionMap fsConnectionMap;
	/** The non-file system connection map */
	private transient DataProvider.NonFSConnectionMap nonfsConnectionMap;
	
	/**
	 * Built on the first getLogicalServers call that has a user context and reused afterwards;
	 * getLogicalServer searches it by name.
	 */
	private transient List serverList;
	
	/**
	 * Field initializers do not run when a Serializable instance is deserialized, so these
	 * transient maps are null then, which is why several methods test them and re-create them
	 * before use.
	 */
	private transient Map urlToDataSourceMap = new HashMap();
	/**
	 * Maps a BusinessModel to the OLAP metadata built for it by getOLAPMetadataFromIQ;
	 * releaseIQMetadata releases the stored values.
	 */
	private transient Map iqToMetadataMap = new HashMap();
	/**
	 * Maps a library to a logical server name; only setDefaultServerforLibrary fills it, and
	 * getLogicalServerForLibrary reads it as a fallback.
	 */
	private transient Map libraryToServerMap = new HashMap();
	/**
	 * Maps a view or adapter to its SequentialCache; clearAdapterToCacheMap resets adapter caches
	 * before emptying it.
	 */
	private transient Map adapterToCacheMap = new HashMap();
	
	/** List of SQLconnections created by this DataProvider */
	private transient List sqlConnectionsList; 
		
	/** Metadata template used when searching for physical tables */
	private static final String TABLE_TEMPLATE = "<Templates>"
		+ " <RelationalSchema><DeployedComponents/></RelationalSchema>"
		+ " <PhysicalTable><TablePackage/></PhysicalTable>"
		+ " <ServerContext><UsingComponents/></ServerContext>"
		+ " <SASLibrary><DeployedComponents/></SASLibrary>"
		+ "</Templates>";
	/**
	 * When object is created, this constructor will populate dynamic prompts
	 * based on user rights. The object can be constructed without a user
	 * context provided.
	 */
	public DataProvider() {
		// With a null map, initThresholdMap stores only the static list threshold default, so the
		// OLAP and relational keys stay absent until a user map supplies them. No user context or
		// credentials are set, so lookups guarded by a user context check return null or an empty
		// list until setUserContext is called.
		setThresholdMap(null);
		initURLToDataSourceMap();
	}
	 /**  
     * Creates a DataProvider that connects to metadata with the given credentials.
     */
	public DataProvider(String userName, String password){	
		this.omrUserName = userName;
		try{
			// If encoding fails, the given text is kept, so later connection calls still receive a
			// password. Host and port stay unset here, so establishOMRConnection rejects this
			// instance with the invalid-host error.
			this.omrPassword = SasPasswordString.encode("sas001", password);
		}catch (SasPasswordEncodingException spe){
			this.omrPassword = password;
		}
		initURLToDataSourceMap();
	}
	/**
	 * When object is created, this constructor will populate dynamic prompts
	 * based on input user context.
	 * 
	 * @param userContext
	 *            the user context used to authenticate connections
	 */
	public DataProvider(UserContextInterface userContext) {
		// setUserContext runs first so the locale and metadata server come from the context before
		// any lookup; it also empties the data source cache.
		setUserContext(userContext);
		setThresholdMap(null);
		initURLToDataSourceMap();
	}
	
	 /**  
     * Creates a DataProvider that connects to the metadata server on the given
     * host and port with the given credentials.
     */	
	public DataProvider(String omr_host, int omr_port, String omr_userName, String omr_password){		
		// The only constructor that sets host and port, which establishOMRConnection needs, a
		// non-null host and a port other than 0, before the credential based connection methods
		// can work. thresholdMap is left null here and built by getThresholdMap on first read.
		this.omrHost = omr_host;
		this.omrPort = omr_port;		
		this.omrUserName = omr_userName;
		try{
			this.omrPassword = SasPasswordString.encode("sas001", omr_password);
		}catch (SasPasswordEncodingException spe){
			this.omrPassword = omr_password;
		}
	}
	
	/**  
	 * Registers the cache used by a view or adapter.
	 * @see com.ralnoro.prompts.ViewQueryCacheInterface#addViewCache(java.lang.Object, com.ralnoro.models.SequentialCache)
	 */
	public void addViewCache(Object viewOrAdapter, SequentialCache cache) {
		// Re-created when null, as after deserialization; registering the same view or adapter
		// again replaces its earlier cache.
		if (adapterToCacheMap == null)
		  adapterToCacheMap = new HashMap();
		
		adapterToCacheMap.put(viewOrAdapter, cache);
	}
	
	/**
	 * @see com.ralnoro.prompts.ViewQueryCacheInterface#getViewCache(java.lang.Object)
	 */
	public SequentialCache getViewCache(Object viewOrAdapter) {
		// Returns null when nothing was registered for the given view or adapter.
		SequentialCache cache = null;
		if (adapterToCacheMap.containsKey(viewOrAdapter))
			 cache = (SequentialCache) adapterToCacheMap.get(viewOrAdapter);
		return cache;
	}
	/**
	 * Creates the map only when it is missing, so existing cache entries are kept.
	 */
	private void initURLToDataSourceMap(){
		if (urlToDataSourceMap == null){
			urlToDataSourceMap = new HashMap();
		}
	}
	
	/**
	 * Add a dataSource value to cache  based on url of the source    
	 * (For example,add physicalTable/physicalCube/InformationMap to cache)
	 * 
	 * @param url
	 *            The URL for Metadata object
	 * @param dataSource
	 *            the Metadata object found by URL
	 */
	public void addDataSourceToCache(String url, Object dataSource){
		// Ensures the map exists before writing; a second call with the same URL replaces the
		// earlier object.
		initURLToDataSourceMap();
		urlToDataSourceMap.put(url, dataSource);
		/* 
		 * An untitled InformationMap has a URL that is not resolvable by metadata,
		 * so also cache the map under its persistent reference URL when it has one.
		 */
		if ((UNTITLED_OLAP_INFORMATION_MAP.getDataSourceLocation().equals(url) ||
			UNTITLED_RELATIONAL_INFORMATION_MAP.getDataSourceLocation().equals(url)) &&
			dataSource instanceof InformationMap){
			InformationMap infoMap = (InformationMap) dataSource;
			BusinessModelReferenceInfo refInfo = infoMap.getReferenceInfo();
			if (refInfo != null && refInfo.getPersistentLocation() != null && 
				refInfo.getPersistentLocation().trim().length() > 0){
				// The key is what PersistHelper.parseSBIPUrl produces from the persistent
				// location, the same conversion getPathUrl applies to a data item's business
				// model, so a lookup with getPathUrl's result finds this map.
				urlToDataSourceMap.put(PersistHelper.parseSBIPUrl(refInfo.getPersistentLocation()), dataSource);
			}		
		}		
	}
	/**
	 * Retrieves a {@link MetadataInterface} object from the cache using its
	 * URL.
	 * 
	 * @param url
	 *            the URL for the object
	 */
	Object getDataSourceFromCache(String url) throws ServiceException, java.rmi.RemoteException, ServerConnectionException{
		// Returns null when the map is missing or holds nothing under the URL; objects that are
		// not MetadataInterface are returned as stored.
		Object retVal = null;
		if (urlToDataSourceMap != null){
			retVal = urlToDataSourceMap.get(url);
			// A cached MetadataInterface whose getState() is above 2 is not handed back; the
			// caller gets a ServerConnectionException naming the URL instead, while the entry
			// stays in the cache.
			if (retVal instanceof MetadataInterface && ((MetadataInterface)retVal).getState()> 2){
				String msg = java.text.MessageFormat.format(RB.getStringResource("DataProvider.invalidDataSource.fmt"), new String[]{url});
				throw new ServerConnectionException(msg);
			}
		}
		return retVal;
	}
	
	/**
	 * Removes a data source from the cache
	 * 
	 * @param url
	 *            the URL for the object to remove
	 */
	public void removeDataSourceFromCache(String url){
		// Does nothing when the map has not been created.
		if (urlToDataSourceMap != null)
		  urlToDataSourceMap.remove(url);
	}
	
	/**
	 * Clears out the data source cache.
	 * 
	 */
	public void clearDataSourceCache(){
		// Clearing and then calling initURLToDataSourceMap leaves an empty map in place even when
		// none existed before.
		if (urlToDataSourceMap != null)
			urlToDataSourceMap.clear();
		initURLToDataSourceMap();
	}
	
	/**
	 * Returns its argument unchanged.
	 */
	public ValueProviderInterface getValueProvider(
			ValueProviderInterface valueProvider) {
		return valueProvider;
	}

	/**
	 * Sets the repository ID
	 * 
	 * @param repositoryID
	 *            the ID
	 */
	public void setRepositoryID(String repositoryID) {
		// When set before the first metadata connection, establishOMRConnection keeps this ID
		// instead of asking the server for a default, and getLogicalServers searches only this
		// repository.
		this.repositoryID = repositoryID;
	}

	
	/**
	 * Returns the logger for the given user context.
	 */
	public CommonLoggerInterface getLogger(UserContextInterface userContext){
		// When no logger is stored, the normal path returns the repository's logger directly
		// without storing it, so each call asks LoggerRepository again; a session-bound log
		// factory is used only when a user context is given. The field is written only in the
		// RemoteException fallback, and from then on that logger is returned on every call.
		if (null == logger){					
            try{
            	return null == userContext ? LoggerRepository.getLogger(this.getClass().getName(), null) :
            				LoggerRepository.getLogger(this.getClass().getName(), new ServicesLogFactory(userContext.getSessionContext()));
            }catch (java.rmi.RemoteException re){
            	// Fall back to a logger that does not need the session context.
                logger = LoggerRepository.getLogger(this.getClass().getName(), null);
            }								 
		}		
		return logger;		
	}

	public CommonLoggerInterface getLogger(){
	 // Uses the stored user context, so the logger follows whatever context setUserContext last
	 // set.
	 return getLogger(this.userContext);	
	}

	
	/**
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.prompts.valueprovider.dynamic.PromptDataProviderInterface#setThresholdMap(java.util.Map)
	 */
	public void setThresholdMap(Map userMap) {
	  // Entries already in the map are not removed, so an OLAP or relational threshold set by an
	  // earlier call stays when the new map omits it.
	  initThresholdMap(userMap);
	}
	
	/** Provides access to the current threshold map */
	public Map getThresholdMap(){
		// Builds the map with the defaults on first read, which covers instances created without a
		// call to setThresholdMap.
		if (null == thresholdMap)
			initThresholdMap(null);		
		return thresholdMap;		 
	}
	
	/**
	 * Fills the threshold map with the user supplied OLAP and relational
	 * thresholds and always sets the static list threshold.
	 * @param userMap User supplied thresholds to be set. 
	 */
	private void initThresholdMap(Map userMap) {

		if (thresholdMap == null){
			thresholdMap = new HashMap();
		}
		
		// Initialize with the defaults.
		Integer olapThreshold = DataProviderUtil.DEFAULT_OLAP_THRESHOLD;
		Integer relationalThreshold = DataProviderUtil.DEFAULT_RELATIONAL_THRESHOLD;	
		Integer staticThreshold = DataProviderUtil.DEFAULT_STATIC_THRESHOLD;
		
		// Only thresholds present in userMap are stored; the OLAP and relational defaults are kept
		// in locals and never written. For example, a map holding OLAP_LIST_THRESHOLD 50 leaves
		// thresholdMap with OLAP 50 and the static default, and no relational entry. Values are
		// cast to Integer, so any other type throws ClassCastException.
		if (userMap != null){
			if (userMap.containsKey(DataProviderUtil.OLAP_LIST_THRESHOLD)){
				olapThreshold = (Integer)userMap.get(DataProviderUtil.OLAP_LIST_THRESHOLD);				
				thresholdMap.put(DataProviderUtil.OLAP_LIST_THRESHOLD, olapThreshold);				
			}
			if(userMap.containsKey(DataProviderUtil.RELATIONAL_LIST_THRESHOLD)){
				relationalThreshold = (Integer)userMap.get(DataProviderUtil.RELATIONAL_LIST_THRESHOLD);
				thresholdMap.put(DataProviderUtil.RELATIONAL_LIST_THRESHOLD, relationalThreshold);			
			}
			
			// This is the default threshold and should always have a value.
			if (userMap.containsKey(DataProviderUtil.STATIC_LIST_THRESHOLD)){				
				// The static threshold is the one value written on every call: the user's value
				// when given, otherwise DataProviderUtil.DEFAULT_STATIC_THRESHOLD.
				staticThreshold = (Integer) userMap.get(DataProviderUtil.STATIC_LIST_THRESHOLD);
			}
		}	
				
		
		// Put the default static threshold into the map.
		thresholdMap.put("STATIC_LIST_THRESHOLD", staticThreshold);		
	}
	
	/**
	 * Precondition for the credential based methods: opens the metadata server connection once and
	 * records the repository and connection that later lookups use.
	 */
	private void establishOMRConnection()
		throws ServerConnectionException {
		// If we don't have a connection, try to create one based on this
		// DataProvider's host, port, omrUserName and omrPassword. If these
		// are not set, the connection attempt fails.
		if (null == omrConnection) {
			// Replacing the map discards sessions and workspaces cached from earlier connections;
			// this happens only when omrConnection is null, such as on first use or after close().
			nonfsConnectionMap = new NonFSConnectionMap();
            try {
            	// All four values must be present and the port non-zero; otherwise the
            	// invalid-host error is thrown and no connection is attempted.
            	if (omrUserName != null && omrPassword != null && omrHost != null && omrPort != 0){
            		String classID = "0217e202-b560-11db-ad91-001083ff6836";
            		com.ralnoro.services.connection.Server  omrServer = 
            			new com.ralnoro.services.connection.BridgeServer(classID,
                            omrHost, omrPort);	            		
		            ConnectionFactoryConfiguration cxfConfig_omr =
		                    new ManualConnectionFactoryConfiguration(omrServer);
		
					// Obtain the correct connection factory
					ConnectionFactoryManager cxfManager =
					    new ConnectionFactoryManager();
					ConnectionFactoryInterface cxf_omr =
					    cxfManager.getFactory(cxfConfig_omr);					
					
		            // Uses the stored user name and password, the password in encoded form when
		            // encoding succeeded.
		            omrConnection = cxf_omr.getConnection(omrUserName, omrPassword);
		            // The default repository is looked up only when setRepositoryID has not
		            // supplied one; the getNonFS methods pass this ID to their factory
		            // configuration.
		            if (repositoryID == null){
		            	setDefaultRepository(omrConnection);
		            }            
		          // The metadata connection is filed under the class identifier as its server name
		          // and the metadata user name, so closeNonFSConnections for that user also
		          // reaches it.
		          nonfsConnectionMap.addConnection(omrConnection, classID, omrUserName);
            	}else{
            	   throw new ServerConnectionException(RB.getStringResource("invalidHostError.txt"));
            	}
            } catch (com.ralnoro.services.connection.ConnectionFactoryException e) {
			  getLogger().error(e.getMessage(), e);
              throw new ServerConnectionException(e, e.getMessage());
            }		            
		}			
	}
	
	/**
	 * Returns a cached or new OLAP session for a named logical server, authenticated with the
	 * given credentials rather than the stored ones; the server is resolved through the metadata
	 * connection and repository ID that establishOMRConnection sets up.
	 */
	public ISession getNonFSOLAPConnection(String logicalServerName, 
			  String userName, 			  			 
							   String password,
							   String domain) throws ServerConnectionException {
		ISession isession = null;	
		try{		
		// Must run first because it guarantees that omrConnection and nonfsConnectionMap exist
		// before they are read below.
		establishOMRConnection();		
		Object conn = nonfsConnectionMap.getConnection(logicalServerName, userName);
		// A cached entry that is not an ISession is ignored, and a new session is
		// created that replaces it in slot 0.
		if (conn != null && conn instanceof ISession){
			return (ISession)conn;
		}		
		
		// If no cached connection exists, attempt to create it.
		org.omg.CORBA.Object obj_omr = omrConnection.getObject();
		// The metadata connection's CORBA object is narrowed to IOMI so the OMR factory
		// configuration can resolve the named logical server in the repository.
		IOMI iOMI = IOMIHelper.narrow(obj_omr);				     
	
		// Obtain the correct connection factory
		ConnectionFactoryManager cxfManager =
				new ConnectionFactoryManager();
		ConnectionFactoryConfiguration cxfConfig = 
			      new com.ralnoro.services.connection.omr.OMRConnectionFactoryConfiguration( iOMI, repositoryID, logicalServerName); 		      
		ConnectionFactoryInterface cxf = cxfManager.getFactory(cxfConfig);				
		// Each user name gets its own connection; the domain is passed through to the factory.
		ConnectionInterface cx = cxf.getConnection(userName,password, domain);
		org.omg.CORBA.Object obj = cx.getObject();
		IMDXServer connection = 
            IMDXServerHelper.narrow(obj);
		
		// Falls back to the default locale when no user context has supplied one; the locale
		// string, such as en_US, sets the session's language.
		if (locale == null){
			locale = Locale.getDefault();
		}
		isession = connection.CreateSession(locale.toString());	
		// Stored in slot 0 for this server and user name, replacing any connection cached there.
		nonfsConnectionMap.addConnection(isession, logicalServerName, userName);
		}catch (ConnectionFactoryException e) {
			  getLogger(this.userContext).error(e.getMessage(), e);
            throw new ServerConnectionException(e, e.getMessage());
		} catch (GenericError e) {
			 getLogger().error(e.getMessage(), e);					
		     throw new ServerConnectionException(e, e.getMessage());			
		}             
		return isession;
	}
	
	/**
	 * Fills repositoryID from the server's repository list; on GenericError the error is logged
	 * and repositoryID stays null.
	 */
	private void setDefaultRepository(ConnectionInterface omrConnection){							
		org.omg.CORBA.Object obj_omr = omrConnection.getObject();
		IOMI iOMI = IOMIHelper.narrow(obj_omr);
		// Get the default repository.			
		StringHolder Repositories = new StringHolder();				
		int Flag = 0;
		String Options = "";
		try{
		 iOMI.GetRepositories(Repositories, Flag, Options);				
		  String reposValue =  Repositories.value;
		  // The list is split on spaces and scanned for a token containing "Repository". The token
		  // right after it must contain "Id", and the text between its first and last double quote
		  // becomes the ID; for example, the tokens <Repository Id="R1" give R1. If the next token
		  // lacks "Id", scanning resumes after it.
		  StringTokenizer tokens = new StringTokenizer(reposValue, " ");
		  while (tokens.hasMoreElements()){
		  	 String token = tokens.nextToken();		  	 
		  	 if (token.indexOf("Repository") >=0){
		  	 	token = tokens.nextToken();
		  	 	if (token.indexOf("Id") >=0){
		  	 		repositoryID = token.substring(token.indexOf("\"")+1, token.lastIndexOf("\""));
		  	 		break;
		  	 	}
		  	 }
		  }
		}catch(GenericError e){
			 getLogger().error(e.getMessage(), e);		    
		}
	}
	
	/**
	 * Returns a JDBC connection on the workspace server named by logicalServerName, authenticated
	 * with the given credentials; the workspace itself is cached per server and user name and
	 * reused for later connections.
	 */
	public java.sql.Connection getNonFSWorkspaceConnection(String logicalServerName,							   
							   String userName, 			  			 
							   String password,
							   String domain) throws ServerConnectionException {
		java.sql.Connection workspaceConnection = null;	
		try{
			
			
		establishOMRConnection();
		// A java.sql.Connection already in slot 0 for this server and user is returned as it is.
		Object conn = nonfsConnectionMap.getConnection(logicalServerName, userName);
		if (conn != null && conn instanceof java.sql.Connection){
			return (java.sql.Connection)conn;			
		}					 
		// If no cached connection exists, attempt to create it.
		IWorkspace iWorkspace = nonfsConnectionMap.getIWorkspace(logicalServerName, userName);
		if (iWorkspace == null){
			org.omg.CORBA.Object obj_omr = omrConnection.getObject();
			IOMI iOMI = IOMIHelper.narrow(obj_omr);		
			
			// Obtain the correct connection factory
			ConnectionFactoryManager cxfManager =
					new ConnectionFactoryManager();
            ConnectionFactoryConfiguration cxfConfig = 
				      new com.ralnoro.services.connection.omr.OMRConnectionFactoryConfiguration( iOMI, repositoryID, logicalServerName); 				
			ConnectionFactoryInterface cxf = cxfManager.getFactory(cxfConfig);				
			ConnectionInterface cx = cxf.getConnection(userName,password, domain);			
			org.omg.CORBA.Object obj = cx.getObject();			
			iWorkspace = 
	            com.ralnoro.iom.SAS.IWorkspaceHelper.narrow(obj);
			nonfsConnectionMap.addIWorkspace(iWorkspace, logicalServerName, userName);
		}		
		 // Empty properties mean no librefs are assigned, unlike getConnectionForTableURL.
		 java.util.Properties connectionProps = new java.util.Properties();
         workspaceConnection = new com.ralnoro.rio.MVAConnection(iWorkspace, connectionProps);             
		// The new connection replaces slot 0 for this server and user name, the same slot
		// getNonFSOLAPConnection uses for that pair.
		nonfsConnectionMap.addConnection(workspaceConnection, logicalServerName, userName);
		}catch (ConnectionFactoryException e) {
			 getLogger().error(e.getMessage(), e);					
             throw new ServerConnectionException(e, e.getMessage());
		} catch (java.sql.SQLException e) {
			 getLogger().error(e.getMessage(), e);					
		     throw new ServerConnectionException(e, e.getMessage());			
		}
        
		return workspaceConnection;
	}
	   /**
     * Sets the user context used for authentication.  Also refreshes the local
     * variable values for those values relevant to localization and other
     * contextual information.
     *
     * @param userContext the authenticated user context
     */
	public synchronized void setUserContext(UserContextInterface userContext){
	// Setting an equal context does nothing, so caches survive repeated calls with the same
	// context.
	if (!Util.equal(this.userContext, userContext)){
		
		this.userContext = userContext;
		
		// Metadata objects cached under the previous context are dropped so they are fetched again
		// with the new one; connection maps and serverList are not touched here.
		clearDataSourceCache();
	
		// A null context leaves locale and metadataServer with their previous values.
		if (userContext != null){
            try{
                locale = userContext.getLocale();
                // If the user has no locale, fall back to the default Locale.
                if (null == locale){
                	locale = Locale.getDefault();
                }
                
                getLogger().debug("Using locale of:", locale.toString());
            } catch (java.rmi.RemoteException re){
            	// Any failure to read the context's locale ends with the default locale rather
            	// than an exception.
            	locale = Locale.getDefault();
            	getLogger(this.userContext).debug("Using default Locale");
            } catch (com.ralnoro.services.ServiceException re){
            	locale = Locale.getDefault();
            	getLogger(this.userContext).debug("Using default Locale");
            }
            
            
                try {
					// The context's authentication server becomes metadataServer, which
					// newPathUrl, getLogicalServerForLibrary and getPhysicalTable2 use; a failure
					// is only logged, and the earlier server is kept.
					this.setMetadataServer(userContext.getAuthServer());
					
				} catch (com.ralnoro.services.ServiceException e) {
		             getLogger().error(e.getMessage(), e);
	            } catch (java.rmi.RemoteException e) {	 
	            	 getLogger().error(e.getMessage(), e);
	            }
            }
        }
	}
	
	public  UserContextInterface getUserContext(){
		return userContext;
	}

	 /**
     * Checks for whether the data and information required to populate a value
     * provider of this type have been met. This method  answers this
     * question by simply looking at the validity of the
     * <code>UserContextInterface</code> provided by promptDefinition.
     *
     *
     * The returned boolean indicates whether the data and information required
     * to populate a value provider of this type has been met.
     */
    public boolean isConnected(final PromptDefinitionInterface definition) {

        // Definitions that do not carry a dynamic value provider need no connection and report
        // true; dynamic ones need a user context that has not been destroyed.
        if (definition instanceof ValueProviderDefinitionInterface
            && ((ValueProviderDefinitionInterface)definition).getValueProvider() instanceof DynamicValueProviderInterface) {
            if (userContext != null) {
			      try {
				    if (userContext.isDestroyed())
					  return false;
				    else
					  return true;
			      }catch (java.rmi.RemoteException re){
			    	  // A remote failure while checking the context counts as not connected.
			    	  return false;
			      }
            } else {
                return false;
            }
        }
        return true;
    }
	
	
	/**
	 * Retrieves the various logical servers the DataProvider can go after for
	 * data.
	 * 
	 * @return the list of logical servers
	 */
	public List getLogicalServers() throws ServerConnectionException {
		try{
		  // Without a user context, the shared immutable empty list is returned and serverList is
		  // left as it is.
		  if (userContext == null) {
			return Collections.EMPTY_LIST;
		  }		
			
		  // Built once; later calls return the same synchronized list without querying the
		  // repositories.
		  if (serverList == null) {
			
			serverList = Collections.synchronizedList(new ArrayList());
			if (repositoryID != null) {
				
				com.ralnoro.services.information.RepositoryInterface repos = userContext.getRepository(repositoryID);
							
				// A null idsAdded makes addLogicalServersToList start its own duplicate check
				// list.
				this.addLogicalServersToList(repos, serverList,null);
			} else {
				List repositories = userContext.getRepositories();
				
				if (repositories != null) {
					// One idsAdded list is shared across repositories, so a server with the same
					// ID string found in two repositories is added once; DAV repositories are
					// skipped.
					List idsAdded = new ArrayList();
					Iterator iter = repositories.iterator();
					while (iter.hasNext()) {
						RepositoryInterface repos = (RepositoryInterface) iter
								.next();
						if (!(repos instanceof DAVRepositoryInterface)) {
							this.addLogicalServersToList(repos, serverList,idsAdded);
						}
					}
				}			
			}
		  }
		  getLogger().debug("getLogicalServers() returns", serverList.toString());
		  return serverList;
		} catch (com.ralnoro.services.ServiceException e){
           getLogger().error(e.getMessage(), e);
		   throw new ServerConnectionException(e, e.getMessage());
		} catch (java.rmi.RemoteException e){
            getLogger().error(e.getMessage(), e);
		    throw new ServerConnectionException(e, e.getMessage());
		}

	}
	
	/**
	 * Gets all the logical servers from the repository and adds them to the
	 * list.
	 * 
	 * @param repos
	 *            The repository
	 * @param serverList
	 *            The list to populate
	 */
	private void addLogicalServersToList(RepositoryInterface repos,
			List serverList, List idsAdded)
			throws ServiceException, java.rmi.RemoteException {
		// With no shared list, duplicates are checked only within this repository.
		if (idsAdded == null){
		  idsAdded = new ArrayList();
		}
		if (null != repos) {
		   List servers = repos.browseSearch(new LogicalServerFilter());
		   getLogger().debug("addLogicalServersToList() list is", servers.toString());
		   for (int i = 0; i < servers.size(); i++) {
			
			BrowseMetadata ls = (BrowseMetadata) servers.get(i);
			// The ID joins the repository ID and the smart type with a slash, so "A1" and "B2"
			// give "A1/B2"; it serves both as the duplicate key and as the argument to
			// repos.fetch.
			String id = ls.getReposId()+"/"+ls.getSmartType();
			getLogger().debug("metadata id", id);
			if (!idsAdded.contains(id)){
			    idsAdded.add(id);
			    MetadataInterface metadata =
				repos.fetch(id);
			    if (null != metadata)
				getLogger().debug("Metadata: "+metadata.getName());
			
			    // Only fetched objects that are logical servers are added; other results are
			    // skipped.
			    if (metadata instanceof LogicalServerInterface){
				getLogger().debug("Added Logical Server:"+metadata.getName());
				serverList.add(metadata);
			    }
			}
		
		   }
		}

	}

	
	/**
	 * Creates a new connection to the given logical server.
	 */
	private synchronized Object createConnection(
			LogicalServerInterface logicalServer)
			throws ServerConnectionException {	

		// Creates or reuses the user context's workspace for logicalServer and returns either an
		// OLAP session or a new JDBC connection on that workspace; the getConnection overloads
		// call it when no usable cached connection exists.
		try {			
			
			IWorkspace iWorkspace = null;	
			// An IWorkspace already cached for this server and user context is reused, and the
			// factory is skipped entirely.
			if (this.fsConnectionMap != null){
				  iWorkspace = this
				  .fsConnectionMap.getIWorkspace(logicalServer, this.userContext);
			}
			if (iWorkspace == null) {
				
				// Create the factory configuration
				 String privilegedUserName = (String)userContext
				 	.getSessionContext().getAttribute("com.ralnoro.services.connection.platform.privilegedUserNameKey");
				 // The configuration comes from the logical server and the user's session context,
				 // and the factory authenticates with the user context.
				 PlatformConnectionFactoryConfiguration config = 
				 	PlatformConnectionFactoryConfiguration.createFactoryConfiguration(logicalServer, userContext.getSessionContext());
				
				// Get the factory from the manager
				PlatformConnectionFactoryInterface factory = PlatformConnectionFactoryManager.getPlatformConnectionFactory(config);				
	
				// Let the factory return the connection
				ConnectionInterface connection = 
				 	factory.getConnection(this.userContext);
				 // For an OLAP server, the session is stored in slot 0 and returned directly; no
				 // workspace or JDBC connection is created.
				 if (isOLAPServer(logicalServer)){
					 org.omg.CORBA.Object obj =
							 connection.getObject();		              
					 IMDXServer mdxServer = 
			            IMDXServerHelper.narrow(obj);
					 ISession session =
						 mdxServer.CreateSession(locale.toString());
					 if (this.fsConnectionMap == null){
						 this.fsConnectionMap = new FSConnectionMap(); 
					 }
					 this.fsConnectionMap
			               .addConnection(session, logicalServer, userContext);	
					 return session;
				 }else{
				 // Cast it to its natural object
					 org.omg.CORBA.Object obj =
						 connection.getObject();		              
		
		         // The factory's connection is kept in slot 3 and the workspace in slot 2, so
		         // closeFSConnections can close both later.
		         iWorkspace = 
		            com.ralnoro.iom.SAS.IWorkspaceHelper.narrow(obj);	
				
		         if (this.fsConnectionMap == null){
					 this.fsConnectionMap = new FSConnectionMap(); 
		         }
		         this.fsConnectionMap
		               .addConnectionFactory(connection, logicalServer, userContext);
		         this.fsConnectionMap
		               .addIWorkspace(iWorkspace, logicalServer, userContext);		         		         
				}
	            	             
			} 
    		
			// Every call builds a new MVAConnection over the workspace; it is tracked in
			// sqlConnectionsList for closeSQLConnections and is not stored in fsConnectionMap.
			java.util.Properties connectionProps = new java.util.Properties(); 	      
            Connection workspaceConnection = new 
            com.ralnoro.rio.MVAConnection(iWorkspace, connectionProps);           
              
            if (sqlConnectionsList == null){
              sqlConnectionsList = Collections.synchronizedList(new ArrayList());
            }
            sqlConnectionsList.add(workspaceConnection);
			
			return workspaceConnection;
		} catch (java.rmi.RemoteException e) {
			 // Each checked failure is logged and rethrown as ServerConnectionException, with the
			 // original exception as cause.
			 getLogger().error(e.getMessage(), e);
		    throw new ServerConnectionException(e, e.getMessage());
		} catch (java.sql.SQLException e) {
			 getLogger().error(e.getMessage(), e);
		    throw new ServerConnectionException(e, e.getMessage());			
		} catch (ConnectionFactoryException e) {
			 getLogger().error(e.getMessage(), e);
		    throw new ServerConnectionException(e, e.getMessage());
		} catch (com.ralnoro.iom.SASIOMDefs.GenericError e) {
			 getLogger().error(e.getMessage(), e);
		    throw new ServerConnectionException(e, e.getMessage());
		} catch(ServiceException e){
			 getLogger().error(e.getMessage(), e);
		    throw new ServerConnectionException(e, e.getMessage());
		}
	}
	
	   
	/** Retrieves a valid IWorkspace via a connection attempt to a Logical Server */
	public synchronized IWorkspace getIWorkspace(String logicalServerName) throws ServerConnectionException {
		// Returns the workspace cached for the current user context on the named server, or
		// connects to create one; getConnectionForTableURL relies on it.
		IWorkspace iWorkspace = null;
		getLogger().debug("The requested logical server name is :", logicalServerName);
		try {
		
		  // The name is resolved against serverList, which triggers getLogicalServers on first
		  // use.
		  LogicalServerInterface logicalServer = getLogicalServer(logicalServerName);
		  if (fsConnectionMap == null)
			  fsConnectionMap = new FSConnectionMap();

		  // Locking the map as well as this instance makes the check and creation of the workspace
		  // atomic against other code that locks the same map, such as
		  // getConnection(LogicalServerInterface).
		  synchronized(fsConnectionMap){
			  // An unknown name fails with the noServer message rather than returning null.
			  if (logicalServer == null) {
				  String msg = java.text.MessageFormat.format(RB.getStringResource("DataProvider.noServer.fmt"), new String[]{logicalServerName});
				throw new ServerConnectionException(msg);
			  }
			  // A cached workspace is looked up only when a user context is set.
			  if (this.userContext != null && fsConnectionMap != null && fsConnectionMap.containsKey(logicalServer))
			  {
				  iWorkspace = this
				  .fsConnectionMap.getIWorkspace(logicalServer, this.userContext);
			  }					  		  
			  
			  if (iWorkspace == null) {				
				// Create the factory configuration
				PlatformConnectionFactoryConfiguration config = 
				PlatformConnectionFactoryConfiguration
				.createFactoryConfiguration(logicalServer, userContext
						.getSessionContext());
				// Get the factory from the manager
				PlatformConnectionFactoryInterface factory = PlatformConnectionFactoryManager
						.getPlatformConnectionFactory(config);
				// Let the factory return the connection
				ConnectionInterface connection = null;
				
				connection = factory.getConnection(this.userContext);
				// Cast it to its natural object
				org.omg.CORBA.Object obj = connection.getObject();
				iWorkspace = com.ralnoro.iom.SAS.IWorkspaceHelper
						.narrow(obj);
				
				// Both the factory connection, in slot 3, and the workspace, in slot 2, are
				// recorded so closeFSConnections can release them.
				fsConnectionMap
					.addConnectionFactory(connection, logicalServer, userContext);
				fsConnectionMap
					.addIWorkspace(iWorkspace, logicalServer, userContext);	
			 }	
		  }			
			return iWorkspace;
		} catch (ConnectionFactoryException re) {
			getLogger().error(re.getMessage(), re);	
			throw new ServerConnectionException(re, re.getMessage());
		} catch (java.rmi.RemoteException re) {
			getLogger().error(re.getMessage(), re);	
			throw new ServerConnectionException(re, re.getMessage());
		} catch (com.ralnoro.services.ServiceException re){
			getLogger().error(re.getMessage(), re);	
			throw new ServerConnectionException(re, re.getMessage());
		}
	}

    /**
     * Retrieves the logical server with the given name
     * 
     * @param logicalServerName
     *            The name to match
     * @return The logical server object
     */
	private synchronized LogicalServerInterface getLogicalServer(
			String logicalServerName) throws java.rmi.RemoteException, ServerConnectionException{
		// Matching is on the exact, case-sensitive name, and the first match in list order wins;
		// null means no server of that name is visible.
		if (serverList == null)
		  serverList = getLogicalServers();

		Iterator iter = serverList.iterator();
		while (iter.hasNext()) {
			LogicalServerInterface server = (LogicalServerInterface) iter.next();
			if (server.getName().equals(logicalServerName)){
			    getLogger().debug("Found and returning server named "+ server.getName());
				return server;
			}
		}
		return null;
	}	
	 
	
	/**
	 * Retrieves an object that can be transformed into the correct connection
	 * object by the client to request services.
	 * 
	 * @param logicalServer
	 *            the server to connect to
	 * @return the connection object
	 */
    public Object getConnection(LogicalServerInterface logicalServer) throws ServerConnectionException
	{
		Object connection = null;
		try
		{
			if (this.fsConnectionMap == null)
			  this.fsConnectionMap = new FSConnectionMap();
			// The read is done under the map's lock; any new connection is then made by the
			// synchronized createConnection.
			synchronized (this.fsConnectionMap)
			{
			    connection = this.fsConnectionMap.getConnection(logicalServer, userContext);				  
			}
	
			// A cached JDBC connection that has been closed counts as missing and is replaced; a
			// cached OLAP session is returned without any check.
			if (connection == null || (connection instanceof Connection && 
					((Connection)connection).isClosed())){
				connection = createConnection(logicalServer);
			}
			return connection;
		} catch (java.sql.SQLException e) {
			 getLogger().error(e.getMessage(), e);
		    throw new ServerConnectionException(e, e.getMessage());
		} catch (java.rmi.RemoteException e) {
			 getLogger().error(e.getMessage(), e);
		    throw new ServerConnectionException(e, e.getMessage());
		} catch (ServiceException e){
			 getLogger().error(e.getMessage(), e);
		    throw new ServerConnectionException(e, e.getMessage());
		}
	}
    public Object getConnection(String logicalServerName) throws ServerConnectionException{   	
		Object connection = null; 
		try{
			LogicalServerInterface logicalServer = getLogicalServer(logicalServerName);
			// Unlike getIWorkspace, the unknown-name check happens before any map is created.
			if (logicalServer == null){
				 String msg = java.text.MessageFormat.format(RB.getStringResource("DataProvider.noServer.fmt"), new String[]{logicalServerName});
				 throw new ServerConnectionException(msg);
			}
		 	// Without a user context, nothing is created and null is returned.
		 	if (this.userContext != null && logicalServer != null)
			{						
					if (fsConnectionMap != null && fsConnectionMap.containsKey(logicalServer)){
					  connection = fsConnectionMap.getConnection(logicalServer, userContext);					
					}
										
				  
					if (connection == null || (connection instanceof Connection && 
							((Connection)connection).isClosed())){
						connection = createConnection(logicalServer);
					}
			}
			return connection;
		} catch (java.rmi.RemoteException e) {
			getLogger().error(e.getMessage(), e);			
		    throw new ServerConnectionException(e, e.getMessage());
		} catch (java.sql.SQLException e) {
			getLogger().error(e.getMessage(), e);			
		    throw new ServerConnectionException(e, e.getMessage());		
		} catch (ServiceException e){
			getLogger().error(e.getMessage(), e);			
		    throw new ServerConnectionException(e, e.getMessage());
		} 
	}
    private static boolean isEmpty( String s ) {
      return s == null || s.length() == 0;
    }
	/**
	 * Resolves the table at tableURL to its library and that library's workspace server, then
	 * returns a new JDBC connection on the server's workspace with the library available; an empty
	 * or null URL returns null.
	 */
	public Connection getConnectionForTableURL(String tableURL) throws ServerConnectionException {
		Connection connection = null;	
		try {	
		  if (!isEmpty(tableURL)){
			getLogger().debug("getConnectionForTableURL where url=", tableURL);
			// The URL is converted with PersistHelper.parseSBIPUrl before the lookup, so the
			// physical table is cached under the converted form.
			String url = PersistHelper.parseSBIPUrl(tableURL);
			
			// Get the table and from it the library saslibrary.		    
		    PhysicalTableInterface physicalTable = getPhysicalTable(url);		    
		    SASLibraryInterface library = DataProviderUtil.getLibrary(physicalTable);
		    // getLogicalServerForLibrary chooses the server; when it finds none, the method falls
		    // through to the noConnection error below.
		    LogicalServerInterface ls = this.getLogicalServerForLibrary(library);	    
		    getLogger().debug("getConnectionForTableURL library=", library.getName());
		    if (ls != null){
		    	
		      // Based on this library, get a LogicalServer and make a request for an iworkspace
		      // based on that server.
		      IWorkspace iw = this.getIWorkspace(ls.getName());		
			  if (!library.isDBMSLibname()){ 
				  java.util.Properties connectionProps = new java.util.Properties(); 			  
		          
	              // A preassigned library is already available, so only other libraries get a
	              // librefs property holding the text from getLibName.
	              if (!library.isPreassigned()){
	                      
	                      String libname = getLibName(library);   
	                      
	                      connectionProps.put("librefs", libname);
	              }
				  
	              
	              connection = new com.ralnoro.rio.MVAConnection(iw, connectionProps);             
			      if (sqlConnectionsList == null){
			        sqlConnectionsList = Collections.synchronizedList(new ArrayList());
	              }
				  sqlConnectionsList.add(connection);                                      											
			  }
		      else{		        
		        // For a DBMS library, the statement from getLibName is submitted as code on the
		        // workspace before connecting, so the library is assigned in that session; the
		        // connection itself carries no librefs.
		        java.util.Properties connectionProps = new java.util.Properties();
                
                String libname = getLibName(library); 			        
			        // Assign the DBMS library on the workspace before connecting.
			          try{				           
			            iw
			                .LanguageService().Submit(libname);			
			          }catch (GenericError e) {
					      getLogger().error(e.getMessage(), e);
			              throw new ServerConnectionException(e, e.getMessage());				
			          }
    			
                    connection = new com.ralnoro.rio.MVAConnection(iw, connectionProps); 
                    if (sqlConnectionsList == null){
        			   sqlConnectionsList = Collections.synchronizedList(new ArrayList());
        			}				    		
                    sqlConnectionsList.add(connection); 
		      }		   
		    }
		    // No connection could be made for this library.
			if (null == connection){
                 String msg = java.text.MessageFormat.format(RB.getStringResource("DataProvider.noConnection.fmt"), 
                		                                     new String[]{library.getName()});
                 
                    throw new ServerConnectionException(msg);
			}
		  }
		} catch (ServiceException re){
		    getLogger().error(re.getMessage(), re);	
		    throw new ServerConnectionException(re, re.getMessage());
		} catch (java.rmi.RemoteException re){
		    getLogger().error(re.getMessage(), re);
		    throw new ServerConnectionException(re, re.getMessage());
		} catch (java.sql.SQLException se){
			getLogger().error(se.getMessage(), se);
			throw new ServerConnectionException(se, se.getLocalizedMessage());
		} catch (com.ralnoro.metadata.remote.MdException re) {
			getLogger().error(re.getMessage(), re);
		    throw new ServerConnectionException(re, re.getMessage());
		} 
		return connection;
	}
	
	/**
	 * Asks MdLibGenInterface for a LIBNAME statement. For the BASE engine, LIBNAME mylib BASE
	 * "/d"; becomes mylib  "/d", with a double space where BASE was; other engines return the full
	 * statement, which getConnectionForTableURL submits as code.
	 */
	private String getLibName(SASLibraryInterface library)
		    throws ServiceException, RemoteException, MdException {
        SASLibrary sl = (SASLibrary) library.getRepositoryEntity();
        MdLibGenInterface libUtil = MdModelUtil.getInstance(userContext);
        String libname = libUtil.genLibname(sl);
        String engine = library.getEngine();
         StringBuffer sb = new StringBuffer(libname);
        
        // For the BASE engine, strip the LIBNAME keyword, the engine name and
        // the statement terminator from the generated statement.
        if ("BASE".equalsIgnoreCase(engine)){
             sb = Strings.replace(sb, "LIBNAME ", "");
             sb = Strings.replace(sb, engine, "");
             sb = Strings.replace(sb, ";", "");
        }
        
       return sb.toString();
    }
	
	public com.ralnoro.storage.olap.MetadataInterface getOLAPMetadataFromIQ(
			BusinessModel businessModel) throws IQueryServicesException {		
		// Memoized per BusinessModel, so repeated calls return the same metadata object until
		// close() clears the map; releaseIQMetadata releases each stored object.
		if (iqToMetadataMap == null)
		  iqToMetadataMap = new HashMap();

		if (iqToMetadataMap.containsKey(businessModel)){
			return (com.ralnoro.storage.olap.MetadataInterface) iqToMetadataMap.get(businessModel);
		}else{

			com.ralnoro.storage.olap.MetadataInterface metadata = BusinessQueryOLAPUtil.getMetadataInterface(businessModel);
			iqToMetadataMap.put(businessModel, metadata);
			return metadata;
		}
	}
	
	/* 
	 * Get a connection for an OLAP server
	 * @see com.ralnoro.prompts.valueprovider.dynamic.PromptDataProviderInterface#getOLAPConnection(java.lang.String, int)
	 */
	public ISession getOLAPConnection(String host, int port) throws ServerConnectionException {

		// Opens a direct OLAP connection to host and port with the stored credentials; the session
		// is neither cached nor closed by close(), so the caller owns it.
		try {
			// Create a manual server
	        String classID = "f3f46472-1e31-11d5-87c2-00c04f38f9f6";
	        com.ralnoro.services.connection.Server  storageServer = 
	        	new com.ralnoro.services.connection.BridgeServer(classID,
                        host, port);
			
				        
			// Create the factory configuration
			ConnectionFactoryConfiguration cxfConfig =
			new ManualConnectionFactoryConfiguration(storageServer);
	
			// Obtain the correct connection factory
			ConnectionFactoryInterface cxf = ConnectionFactoryManager.getConnectionFactory(cxfConfig);
			// Make a connection with the stored credentials.
			
			ConnectionInterface cx = cxf.getConnection(this.omrUserName, this.omrPassword);
			// Get the Object so we can retrieve the ISession!
			org.omg.CORBA.Object obj = cx.getObject();
	
			IMDXServer connection = 
	               IMDXServerHelper.narrow(obj);
	
			// Same locale fallback as in getNonFSOLAPConnection.
			if (locale == null){
				locale = Locale.getDefault();
			}
	        ISession session = connection.CreateSession(locale.toString());
	      
			return session;
		}catch (ConnectionFactoryException ex){
		  getLogger().error(ex.getMessage(), ex);
		  throw new ServerConnectionException(ex, ex.getMessage());
		}catch (com.ralnoro.iom.SASIOMDefs.GenericError ex){
		  getLogger().error(ex.getMessage(), ex);
		  throw new ServerConnectionException(ex, ex.getMessage());
		}
	}
	public Connection getJDBCConnection(DynamicValueProviderInterface valueProvider) throws ServerConnectionException{
		try{
		// The JDBC connection is created once and reused until it is closed; it takes the driver
		// and URL set here and the stored user name and password.
		if (jdbcConnection == null || jdbcConnection.isClosed()){
			jdbcConnection = new com.ralnoro.storage.jdbc.JDBCConnection();
			jdbcConnection.setConnectionInfo(new Properties());		    
		    jdbcConnection.setDatabaseURL("jdbc:sasiom://dbhost.example:8591");
		    jdbcConnection.setDriverName("com.ralnoro.rio.MVADriver");
		    jdbcConnection.setUsername(this.omrUserName);		
		    jdbcConnection.setPassword(this.omrPassword);		
		}
		return jdbcConnection;
		}catch(ClassNotFoundException ce){
			getLogger().error(ce.getMessage(), ce);
			throw new ServerConnectionException(ce, ce.getMessage());
		}catch (SQLException se){
			getLogger().error(se.getMessage(), se);
			throw new ServerConnectionException(se, se.getMessage());
		}
	}

		
	public String getCubeName(BusinessModel businessModel){
		String cubeName = null;
		try{
			List dataSourceList = businessModel.getObjects(true, DataSource.class);
			Iterator iter = dataSourceList.iterator();
			while (iter.hasNext()){
				DataSource ds = (DataSource) iter.next();
				// The loop does not stop at a match, so with several OLAP cube sources the last
				// one's cube name is returned; the result is null when there is none or when
				// reading the model fails.
				if (ds.getStructure().isOLAP() && ds instanceof DataSourceCube){
					 cubeName = ((DataSourceCube)ds).getCube().getCubeName();
				}
			}
		}catch (MetadataException e){
			getLogger().error(e.getMessage(), e);
		}
		return cubeName;
	}
	
	/**
	 * Retrieves the Metadata LogicalServer object for the SAS library of the given SAS table.
	 * @param physicalTable The SAS table.
	 * @return LogicalServer The object with information about the repository representation of this logical server.
	 * @throws ServerConnectionException Error finding or accessing metadata requested.
	 */
	public LogicalServerInterface getLogicalServerForPathUrl(PhysicalTableInterface physicalTable) throws ServerConnectionException{
	   // Returns null when getLogicalServerForLibrary finds no workspace server for the table's
	   // library.
	   SASLibraryInterface library = DataProviderUtil.getLibrary(physicalTable);
	   LogicalServerInterface  ls= this.getLogicalServerForLibrary(library);
	   return ls;
	}
	
	/**
	 * Returns the workspace LogicalServer object which provides access to physical
	 * resources specific to this library.
	 * @param library The SAS library.
	 * @return The LogicalServer object, or <code>null</code> if no server is found
	 * @throws ServerConnectionException An error has occurred trying to find the information about the metadata.
	 */
	public synchronized LogicalServerInterface getLogicalServerForLibrary(SASLibraryInterface library) throws ServerConnectionException {
	  try{
		// Search order: a workspace server among the library's own workspace servers; then the
		// name registered by setDefaultServerforLibrary, first in serverList and then through a
		// metadata search for a server context of that name. The result is null when all of these
		// fail.
		List workSpaceServers = library.getWorkspaceServers();
		if (workSpaceServers != null && !workSpaceServers.isEmpty()){
			for(int i = 0, size = workSpaceServers.size(); i <size; i++){
				LogicalServerInterface ls =	(LogicalServerInterface) workSpaceServers.get(i);
				if (this.isWorkspaceServer(ls))
				  return ls;
			}
		}
		
		
		if (libraryToServerMap != null && libraryToServerMap.containsKey(library)){
			String lsName = (String)libraryToServerMap.get(library);
			LogicalServerInterface ls = this.getLogicalServer(lsName);				
		    if (ls != null)
		      return ls;
		    else{
			  FilterComponent filterComponent =
				new FilterComponent("Name", 0, lsName);
						
			  Filter filter = new Filter();
			  filter.setOMRFlags(388);
			  filter.setType("ServerContext");
			  filter.setFilterComponent(filterComponent);
			  // metadataServer must have been set through setUserContext or setMetadataServer; the
			  // first matching server context is used, and its first workspace server is returned.
			  List outList = metadataServer.search(filter);
			  if (outList != null && outList.size() > 0) {
				ServerContextInterface sc =(ServerContextInterface)outList.get(0);
				List l = sc.getServers();
				if (l != null){
				  Iterator iter = l.iterator();
				  while (iter.hasNext()){
					 ls = (LogicalServerInterface) iter.next(); 
			      
				     if (DataProviderUtil.isWorkspaceServer(ls))
				       return ls;
				  }
				}
			   }	    	    
			}
		}		
		
	  }catch(ServiceException e){
		  getLogger().error(e.getMessage(), e);
		  throw new ServerConnectionException(e, e.getMessage());
	  }catch (java.rmi.RemoteException re){
		  getLogger().error(re.getMessage(), re);
		  throw new ServerConnectionException(re, re.getMessage());
	  }
	  return null; 
	}

	/**
	 * A later call for the same library replaces the name.
	 */
	public void setDefaultServerforLibrary(SASLibraryInterface library, String serverName){
		if (libraryToServerMap == null)
		   libraryToServerMap = new HashMap();
		
		libraryToServerMap.put(library, serverName);
	}
	
	
	/**
	 * Retrieves a Metadata SAS table based on the url provided.
	 * @param sbipURL The url for this table
	 * @return the physical table, or <code>null</code> if none is found
	 * @throws ServerConnectionException Error finding or accessing metadata requested.
	 */
	
	
	public PhysicalTableInterface getPhysicalTable2(String sbipURL) throws ServerConnectionException {
		// Differs from getPhysicalTable in how the table is found: through the query service, then
		// fetched again from metadataServer by identifier with TABLE_TEMPLATE, so the search also
		// requests the related objects listed there. A result that is not a table, or an empty
		// search, returns null and is not cached.
		PhysicalTableInterface physicalTable = null;
		if (userContext != null && sbipURL != null && sbipURL.length() > 0) {
			try {								
				if (!urlToDataSourceMap.containsKey(sbipURL)){
					PathUrl url = this.newPathUrl(sbipURL);
					IntelligentQueryMetadataService queryService = (IntelligentQueryMetadataService) IntelligentQueryMetadataServiceFactory
					.newService();
					MetadataInterface m = queryService.getMetadataInterface(userContext.getSessionContext(), url);
					if (m == null){
						// Search didn't find anything.						
						throw new ServerConnectionException(java.text.MessageFormat.format(RB.getStringResource("DataProvider.noTable.fmt"), new String[] {sbipURL}));
					}
		            if (m instanceof PhysicalTableInterface){
		            	PhysicalTableInterface cachedPhysicalTable = (PhysicalTableInterface)m;
		            	FilterComponent filterComponent =
						new FilterComponent("Id", 0, cachedPhysicalTable.getIdentifier());	   
			            Filter filter = new Filter();
						filter.setOMRFlags(388);
						filter.setOMRTemplate(TABLE_TEMPLATE);
		
						filter.setType("PhysicalTable");				
						filter.setFilterComponent(filterComponent);
	
						List outList = metadataServer.search(filter);
						if (outList.size() > 0) {	
							// A first result that is not a table is an error here, unlike an empty
							// result.
							if (!(outList.get(0) instanceof PhysicalTableInterface)){
								throw new ServerConnectionException(java.text.MessageFormat.format(RB.getStringResource("DataProvider.noTable.fmt"), new String[] {sbipURL}));
							}else{
							   physicalTable = (PhysicalTableInterface) outList.get(0);
							   addDataSourceToCache(sbipURL, physicalTable);
							}
						}
		            }
				}else 
					physicalTable = (PhysicalTableInterface) getDataSourceFromCache(sbipURL);
			} catch (MetadataException e) {
				 getLogger().error(e.getMessage(), e);
			    throw new ServerConnectionException(e, e.getMessage());
			}catch (java.rmi.RemoteException re) {
				 getLogger().error(re.getMessage(), re);
			    throw new ServerConnectionException(re, re.getMessage());
			}catch (ServiceException re) {
				getLogger().error(re.getMessage(), re);
			     throw new ServerConnectionException(re, re.getMessage());
			}
		}
		return physicalTable;
	}
	// Get the cached physical table if present, otherwise look it up
	// through the information service.
	public synchronized PhysicalTableInterface getPhysicalTable(String sbipURL) 
		throws ServerConnectionException {
		
		// Only a PhysicalTableInterface result is cached; any other result yields null and is
		// looked up again on the next call. With no user context or an empty URL, null is returned
		// without a lookup.
		PhysicalTableInterface physicalTable = null;
		if (userContext != null && sbipURL != null && sbipURL.length() > 0) {
			try {								
				if (urlToDataSourceMap == null || !urlToDataSourceMap.containsKey(sbipURL)){
					PathUrl url = this.newPathUrl(sbipURL);
					InformationServiceInterface infoService =
						UserContext.getInformationService();
					getLogger().debug("getPhysicalTable() attempting to getObjectByPath for:", sbipURL);
					Object o = infoService.getObjectByPath(userContext, url);					
					if (o instanceof PhysicalTableInterface){
						physicalTable = (PhysicalTableInterface)o;				
						addDataSourceToCache(sbipURL, physicalTable);
					}
				}else 
					physicalTable = (PhysicalTableInterface) getDataSourceFromCache(sbipURL);
			} catch (java.rmi.RemoteException re) {
				 getLogger().error(re.getMessage(), re);
			    throw new ServerConnectionException(re, re.getMessage());
			}catch (ServiceException re) {
				getLogger().error(re.getMessage(), re);
			     throw new ServerConnectionException(re, re.getMessage());
			}
		}
		return physicalTable;
	}
	
	public MetadataInterface getPhysicalCube(String sbipURL) throws ServerConnectionException {			
		MetadataInterface physicalCube = null;	 
		if (userContext != null && sbipURL != null && sbipURL.length() > 0) {
			try {
									
				// Unlike the table lookup, a null result is an error (noCube), and a found object
				// is cached whatever its type.
				if (urlToDataSourceMap == null || !urlToDataSourceMap.containsKey(sbipURL)){
					IntelligentQueryMetadataService queryService = (IntelligentQueryMetadataService) IntelligentQueryMetadataServiceFactory
						.newService();
					physicalCube = queryService.getMetadataInterface(userContext.getSessionContext(), this.newPathUrl(sbipURL));
					if (physicalCube == null){
						// Search didn't find anything.						
						throw new ServerConnectionException(java.text.MessageFormat.format(RB.getStringResource("DataProvider.noCube.fmt"), new String[] {sbipURL}));
					}else{
					  this.addDataSourceToCache(sbipURL, physicalCube);
					}
				}else
				  physicalCube = (MetadataInterface) this.getDataSourceFromCache(sbipURL);
			} catch (com.ralnoro.iquery.metadata.MetadataException e) {
				 getLogger().error(e.getMessage(), e);
			    throw new ServerConnectionException(e, e.getMessage());
			} catch (java.rmi.RemoteException re) {
				 getLogger().error(re.getMessage(), re);
			    throw new ServerConnectionException(re, re.getMessage());
			}catch (ServiceException e){
				getLogger().error(e.getMessage(), e);
				throw new ServerConnectionException(e, e.getMessage());
			}
		}
		return physicalCube;
	}
	
	/** Retrieves the logical server associated with a metadata OLAP schema. */
	
	public LogicalServerInterface getOLAPServer(String sbipUrl) throws ServerConnectionException {
		LogicalServerInterface  logicalServer = null;
		try{
      	  
      	  // The cube's repository entity must be a Cube; any other entity gives null without a
      	  // search of the servers.
      	  MetadataInterface cube = getPhysicalCube(sbipUrl);
      	  Object o = cube.getRepositoryEntity();
    	  if (o instanceof Cube){
    		OLAPSchema os = ((Cube)o).getAssociatedOLAPSchema();
    		List servers = this.getLogicalServers();
    		// Takes the first server whose name matches the schema name. When none matches, the
    		// first OLAP server is taken; when there is none, no server is returned.
    		for (int i = 0; i < servers.size() && logicalServer == null; i++){
    			String logicalServerName = ((LogicalServerInterface)servers.get(i)).getName();
    			if (os.getName().equals(logicalServerName)){
    				logicalServer = this.getLogicalServer(logicalServerName);
    			}
    		}
    		for (int i = 0; i < servers.size() && logicalServer == null; i++){
    			if (this.isOLAPServer((LogicalServerInterface)servers.get(i))){
    				logicalServer = (LogicalServerInterface)servers.get(i);
    			}
    		}
    	  }
    	  return logicalServer;
		} catch (java.rmi.RemoteException e){
      	  getLogger().error(e.getMessage(), e);
          String msg = java.text.MessageFormat.format(RB.getStringResource("DataProvider.noTable.fmt"), new String[] {sbipUrl});
  	      throw new ServerConnectionException(e, msg);
        } catch (com.ralnoro.metadata.remote.MdException e){
      	   getLogger().error(e.getMessage(), e);
           String msg = java.text.MessageFormat.format(RB.getStringResource("DataProvider.noTable.fmt"), new String[] {sbipUrl});
    	   throw new ServerConnectionException(e, msg);
        } catch (ServiceException e){
      	   getLogger().error(e.getMessage(), e);
    	   throw new ServerConnectionException(e, e.getMessage());
        }
	}

	
	
	public synchronized InformationMap getInformationMap(String infoMapUrl) throws ServerConnectionException {
		InformationMap informationMap = null;
			
		if (userContext != null && infoMapUrl != null && infoMapUrl.length() > 0) {
		   try {
				// The loaded map is cached even when loadInformationMap returns null, so a later
				// call gets that null from the cache without loading again.
				if (urlToDataSourceMap == null || !urlToDataSourceMap.containsKey(infoMapUrl)){
					informationMap = loadInformationMap(infoMapUrl);
					addDataSourceToCache(infoMapUrl, informationMap);
				}else
					informationMap = (InformationMap)getDataSourceFromCache(infoMapUrl);
			} catch (com.ralnoro.iquery.metadata.MetadataException e) {
				getLogger().error(e.getMessage(), e);
				String msg =  java.text.MessageFormat.format(RB.getStringResource("DataProvider.noInfoMap.fmt"),new String[] {infoMapUrl});
				throw new ServerConnectionException(e, msg);
			} catch (java.rmi.RemoteException re) {
				getLogger().error(re.getMessage(), re);
				String msg =  java.text.MessageFormat.format(RB.getStringResource("DataProvider.noInfoMap.fmt"), new String[] {infoMapUrl});
				throw new ServerConnectionException(re, msg);
			}catch (ServiceException e){
				getLogger().error(e.getMessage(), e);
				String msg =  java.text.MessageFormat.format(RB.getStringResource("DataProvider.noInfoMap.fmt"),new String[] {infoMapUrl});
				throw new ServerConnectionException(e, msg);
			}
		}
		return informationMap;
	}

	/**
	 * Protected, so a subclass can change how maps are loaded; getInformationMap calls it only on
	 * a cache miss, and it needs a user context.
	 */
	protected InformationMap loadInformationMap(String infoMapUrl) throws MetadataException, java.rmi.RemoteException, ServiceException {
        IntelligentQueryMetadataService queryService = (IntelligentQueryMetadataService) IntelligentQueryMetadataServiceFactory
        .newService();
        SessionContextInterface sessionContext =  userContext.getSessionContext();
        PathUrl url = this.newPathUrl(infoMapUrl);
        return queryService.getInformationMap(sessionContext, url);
	}

	public boolean isMeasureDataItem(String dataSourceLocation, String dataItemId) throws ServerConnectionException{
		DataItem di = getDataItemFromId(dataSourceLocation, dataItemId);
		// True only for items with column structure and aggregate usage; an unknown ID or label
		// gives false.
		if (di != null && di.getStructure() == StructureOfDataItem.STRUCTURE_COLUMN && di.getUsage() == DataItemActionType.USAGE_AGGREGATE)
		  return true;  	
		else 
		  return false;
	}
	
	/**
	 * Resolves through getInformationMap, so the map is loaded and cached on first use.
	 */
	public DataItem getDataItemFromId(String infoMapUrl, String dataItemId) throws ServerConnectionException{		
		return getDataItemFromId(getInformationMap(infoMapUrl), dataItemId);
	}
	

	/**
	 * Matches either the ID or the label, exactly and case-sensitively, and returns the first
	 * match; a null ID gives null without reading the map.
	 */
	public synchronized DataItem getDataItemFromId(InformationMap im, String dataItemId) throws ServerConnectionException{
	  if (dataItemId != null){
		  List diList = im.getObjects(true, DataItem.class);
		  Iterator iter = diList.iterator();
		  while (iter.hasNext()){
			  DataItem di = (DataItem) iter.next();
			  try {
				if (di.getID().equals(dataItemId) || di.getLabel().equals(dataItemId))
					 return di;
			} catch (InvalidIDException ie) {
				getLogger().error(ie.getMessage(), ie);
				throw new ServerConnectionException(ie, ie.getMessage());
			}
		  }
      }
	  return null;
	}

	public FilterItem getFilterItemFromId(String infoMapUrl, String filterItemId) throws ServerConnectionException{		
		return getFilterItemFromId(getInformationMap(infoMapUrl), filterItemId);   
	}
	
	/**
	 * Static form without logging: the same ID-or-label match, and a null map or ID returns null.
	 */
	public static FilterItem getFilterItemFromId(InformationMap im, String filterItemId) throws ServerConnectionException{
		  if (im != null && filterItemId != null){
			  List diList = im.getObjects(true, FilterItem.class);
			  Iterator iter = diList.iterator();
			  while (iter.hasNext()){
				  FilterItem fi = (FilterItem) iter.next();
				  try {
					if (fi.getID().equals(filterItemId) || fi.getLabel().equals(filterItemId))
						 return fi;
				  } catch (InvalidIDException ie) {
					 throw new ServerConnectionException(ie, ie.getMessage());							
				  }
			  }
	      }
		  return null;
		}
	public boolean isOLAP(String infoMapUrl) throws ServerConnectionException{
		InformationMap im = getInformationMap(infoMapUrl);
		return im.getStructure().isOLAP();
	}
	
	public boolean isOLAP(DataItem dataItem){
		return dataItem.getStructure().isOLAP();
	}
	
	/**
	 * Get the full url (SBIPURL) for a <code>DataItem</code> in order
	 * to construct an <code>InformationMap</code> if needed.
	 * 
	 * @param dataItem
	 *            the item
	 * @return the URL
	 */
	public static synchronized String getPathUrl(DataItem dataItem) {
		// ValidateArg rejects a null item; an item without a business model yields null.
		ValidateArg.notNull(dataItem, "dataItem");
		BusinessModel bModel = dataItem.getBusinessModel();
		if (null != bModel) {
			return PersistHelper.parseSBIPUrl(bModel.getReferenceInfo().getPersistentLocation());
		}
		return null;
	}
	
	/**
	 * Close connections for a userContext
	 * @param userContext 
	 */
	public synchronized void closeFSConnections(UserContextInterface userContext) 
	throws java.rmi.RemoteException, com.ralnoro.iom.SASIOMDefs.GenericError, java.sql.SQLException, ConnectionFactoryException {
		// For each server, closes what is held for this context: the slot 0 OLAP session, the slot
		// 1 JDBC connection if still open, the slot 2 workspace and the slot 3 factory connection.
		// It then removes the context; the first exception stops the loop and propagates, leaving
		// later servers untouched.
		if (userContext== null || fsConnectionMap == null)
			return;
		Collection fsConnections = fsConnectionMap.values();
		Iterator iter = fsConnections.iterator();
		while (iter.hasNext()){
			DataProvider.UserToConnectionMap userToConnectionMap = 
				(DataProvider.UserToConnectionMap) iter.next();
			if (userToConnectionMap.containsKey(userContext)){
				Object connection = userToConnectionMap.getOLAPConnection(userContext);				
				if (connection != null && connection instanceof ISession){					
					((ISession)connection).Close();					
					connection = null;
				}
				connection = userToConnectionMap.getWorkspaceConnection(userContext);
				if (connection != null && connection instanceof java.sql.Connection){
					if (!((java.sql.Connection)connection).isClosed()){
					   ((java.sql.Connection)connection).close();
					}
					connection = null;
				}
				IWorkspace iWorkspace = userToConnectionMap.getIWorkspace(userContext);
				if (iWorkspace != null){
					iWorkspace.Close();
				}		
				connection = userToConnectionMap.getConnectionFactory(userContext);
				if (connection != null && connection instanceof ConnectionInterface){
					((ConnectionInterface) connection).close();
					connection = null;
				}	
				userToConnectionMap.remove(userContext);
			}
		}		
	}

	public synchronized void closeNonFSConnections(String userName) 
	throws java.rmi.RemoteException, com.ralnoro.iom.SASIOMDefs.GenericError,java.sql.SQLException{
		// For each server name whose user map holds this user name, slot 0 is closed when it is a
		// factory connection or an OLAP session, the workspace in slot 1 is closed, and the user
		// entry is removed; a null name or a missing map returns at once.
		if (userName == null || nonfsConnectionMap == null)
			return;
		Collection serverToUserCol = nonfsConnectionMap.entrySet();
		Iterator iter = serverToUserCol.iterator();
		while (iter.hasNext()){
		   Map.Entry suMapEntry = 	(Map.Entry) iter.next();
		   UserToConnectionMap userMapping = (DataProvider.UserToConnectionMap) suMapEntry.getValue();
		   if (userMapping.containsKey(userName)){
			   Object connection = userMapping.getConnection(userName);
			   if (connection instanceof ConnectionInterface){
					((ConnectionInterface) connection).close();
			   }else if (connection instanceof ISession){
					((ISession)connection).Close();				
				}
				IWorkspace iWorkspace = userMapping.getIWorkspace(userName);
				if (iWorkspace != null){
					iWorkspace.Close();
				}
				userMapping.remove(userName);
		   }
		}
	}
	
	
	/**
	 * Releases every stored metadata object but leaves the map filled; close() clears it right
	 * after calling this.
	 */
	public void releaseIQMetadata(){
		if (iqToMetadataMap == null || iqToMetadataMap.isEmpty())
		    return;		  
		
		Collection values = iqToMetadataMap.values();
		Iterator iter = values.iterator();
		while (iter.hasNext()){
			BusinessQueryOLAPUtil
			   .releaseMetadataInterface((com.ralnoro.storage.olap.MetadataInterface) iter.next());
		}
	}
	
	/**
	 * ValueProviderModelAdapter keys get resetCache before the map is emptied; other keys are only
	 * removed.
	 */
	private void clearAdapterToCacheMap(){		
		if (adapterToCacheMap != null){
			Collection c = adapterToCacheMap.keySet();
			Iterator iter = c.iterator();
			while (iter.hasNext()){
				Object o = iter.next();
				if (o instanceof ValueProviderModelAdapter){
					((ValueProviderModelAdapter)o).resetCache();
				}
			}
			adapterToCacheMap.clear();
		}
	}
	
	private void closeSQLConnections()  {	
		
		// An SQLException on one connection ends the loop; it is logged rather than thrown, and
		// the finally block still empties the list.
		try{
			// First try to close the connections we created.
			if (sqlConnectionsList != null){
				Iterator iterator = sqlConnectionsList.iterator();
				while (iterator.hasNext()){
					Connection connection = (Connection) iterator.next();
					if (!connection.isClosed())
					  connection.close();
					connection = null;
				}
				sqlConnectionsList.clear();	
			}					
		}catch(SQLException e){
			getLogger().error(e.getMessage(), e);
		}finally{
			if (sqlConnectionsList != null)
			   sqlConnectionsList.clear();
		}
		
	}

	/**
	 * Close all resources used by this DataProvider
	 */
	public void close() throws ServerConnectionException {	
		// Order: metadata connection, connections in sqlConnectionsList, connections of the
		// current user context, connections of the stored metadata user, IQ metadata, the
		// getJDBCConnection connection, then the caches. Any failure skips the remaining steps and
		// is rethrown with the closeConnectionError message.
		getLogger().debug("calling close()");
		try {			
			if (omrConnection != null){
				omrConnection.close();			
			    // Nulling it lets a later credential based call open a fresh metadata connection.
			    omrConnection = null;
			}
			
			this.closeSQLConnections();
			this.closeFSConnections(this.userContext);
			this.closeNonFSConnections(this.omrUserName);
			this.releaseIQMetadata();
			
		    if (jdbcConnection != null){
		    	jdbcConnection.close();
		    	jdbcConnection = null;
		    }
           
            
            if (iqToMetadataMap != null)
            	iqToMetadataMap.clear();
            
            if (libraryToServerMap != null)
            	libraryToServerMap.clear();
            
            if (urlToDataSourceMap != null)
            	urlToDataSourceMap.clear();
            
            clearAdapterToCacheMap();           
            
		} catch (SQLException e){					
			 getLogger().error(e.getMessage(), e);
 		     throw new ServerConnectionException(e, RB.getStringResource("closeConnectionError.txt"));	
		 } catch (java.rmi.RemoteException re) {
			 getLogger().error(re.getMessage(), re);
	         throw new ServerConnectionException(re, RB.getStringResource("closeConnectionError.txt")); 
		} catch (com.ralnoro.iom.SASIOMDefs.GenericError e){					
			 getLogger().error(e.getMessage(), e);
 		     throw new ServerConnectionException(e, RB.getStringResource("closeConnectionError.txt"));
		} catch (ConnectionFactoryException e){					
			 getLogger().error(e.getMessage(), e);
 		     throw new ServerConnectionException(e, RB.getStringResource("closeConnectionError.txt"));
		}
	}
	/**
	 * Delegates to DataProviderUtil; FSConnectionMap reaches the workspace check through this
	 * instance.
	 */
	public boolean isOLAPServer(LogicalServerInterface logicalServer) throws java.rmi.RemoteException, com.ralnoro.services.ServiceException{
		return DataProviderUtil.isOLAPServer(logicalServer);
		
	}
	public boolean isWorkspaceServer(LogicalServerInterface logicalServer) throws java.rmi.RemoteException, com.ralnoro.services.ServiceException{
		return DataProviderUtil.isWorkspaceServer(logicalServer);
	}
	public boolean isStoredProcessServer(LogicalServerInterface logicalServer) throws java.rmi.RemoteException, com.ralnoro.services.ServiceException{
		return DataProviderUtil.isStoredProcessServer(logicalServer);
	}
	
	/**
	 * Inject ServerInterface
	 */
	public final void setMetadataServer(ServerInterface server){
		// final, so subclasses cannot change how the server is recorded; setUserContext calls it
		// with the context's authentication server.
		metadataServer = server;
	}	 
	/* Constructs a path url from an SBIP url or from an absolute path. */	
	 protected PathUrl newPathUrl(String sbip) throws ServiceException, java.rmi.RemoteException{
        // Values starting with "SBIP" are parsed directly. Anything else, including null, is
        // treated as an absolute metadata path such as /Shared Data/Tables/T1 and resolved through
        // metadataServer, which must be set or a ServiceException with the invalidUrl message is
        // thrown.
        if (null != sbip && sbip.startsWith("SBIP")) {
            return new PathUrl(sbip);
        }
       else {
           if (null == metadataServer) {
			   throw new ServiceException(
						RB.getStringResource("DataProvider.invalidUrl.txt"));
           }
		   return com.ralnoro.services.information.metadata.PathUrl
	           .newPathUrlFromAbsolutePath(
		            metadataServer, sbip);
       }
	 }
	 
	 /**
	  * Returns the libref of the library at the given folder URL; a missing context or an empty
	  * URL throws IllegalArgumentException rather than returning null.
	  */
	 public String getLibrefForLibrary(String sasFoldersURL) throws ServerConnectionException {		    
		   String libref = null;
		   SASLibraryInterface library = null;
		   if (userContext != null && sasFoldersURL != null && sasFoldersURL.length() != 0) {		
		    try {								
				// A cached library is reused; otherwise it is fetched by path, and a result that
				// is not a library throws IllegalArgumentException with the noLibref message.
				if (urlToDataSourceMap != null && urlToDataSourceMap.containsKey(sasFoldersURL)){					
					library = (SASLibraryInterface) this.getDataSourceFromCache(sasFoldersURL );
				}
				if (library == null){
					PathUrl url = this.newPathUrl(sasFoldersURL);
			        InformationServiceInterface infoService =UserContext.getInformationService();
			        getLogger().debug("getLibrefForLibrary() attempting to getObjectByPath for:",sasFoldersURL);
			        Object o = infoService.getObjectByPath(userContext, url);
			        if (o instanceof com.ralnoro.services.information.metadata.SASLibraryInterface ){
			            library = (com.ralnoro.services.information.metadata.SASLibraryInterface)o;
			        }
					if (library == null){
					    getLogger().debug("getLibrefForLibrary() Unable to get libref for library:",sasFoldersURL);
						String msg = java.text.MessageFormat.format(RB.getStringResource("DataProvider.noLibref.fmt"), 
				                 new String[]{sasFoldersURL});
						throw new IllegalArgumentException(msg);					   
					}
				}	
				SASLibrary saslib = (SASLibrary) library.getRepositoryEntity();
				libref = saslib.getLibref();
				 // The library is stored in the cache again on every call, including cache hits.
				 this.addDataSourceToCache(sasFoldersURL, library);
			} catch (java.rmi.RemoteException re){
				 getLogger().error(re.getMessage(), re);
				 throw new ServerConnectionException(re, re.getMessage());
			}catch (ServiceException re){
			    getLogger().error(re.getMessage(), re);	
		        throw new ServerConnectionException(re, re.getMessage());
			}
		}else{
			throw new IllegalArgumentException();
		}
	  return libref;
	}
	 
	
	/**
	 * Describes the named column of a table or information map source. The data source and column
	 * name are set on the result before validation, and a null data source or column throws
	 * IllegalArgumentException.
	 */
	public DataSourceColumnInterface getDataSourceColumnForItem(DataSourceInterface dataSource, String column, Locale locale) throws ServerConnectionException{
		BaseDataSourceColumn dataSourceColumn = new BaseDataSourceColumn();
		dataSourceColumn.setDataSource(dataSource);
		dataSourceColumn.setColumnName(column);
		try{
			if (dataSource != null && column != null){
				ServerInterface server = userContext.getAuthServer();
				if (server == null){
				   throw new IllegalArgumentException(RB.getStringResource("DataProvider.invalidUser.txt"));
				}
				String location = dataSource.getDataSourceLocation();
				PathUrl pathUrl = null;
                // The location is first treated as an existing URL; if the PathUrl constructor
                // rejects it, it is resolved as an absolute path instead.
                try{
                	pathUrl = PathUrl.newPathUrlFromExistingUrl(server, new PathUrl(location));
                }catch (IllegalArgumentException e){
                  pathUrl = PathUrl.newPathUrlFromAbsolutePath(server, location);
                }
                
                if (pathUrl == null){
                	String msg = java.text.MessageFormat.format(RB.getStringResource("DataProvider.noPathUrl.fmt"), new String[]{location});
                	throw new IllegalArgumentException(msg);
                }
                if (pathUrl.getType() == null) 
                	pathUrl.setType("");
                Object o = server.getObjectByPath(pathUrl);				
                if (o instanceof DataTableInterface){
                	 // a table
                	List cols = ((DataTableInterface)o).getColumns();
                	Iterator iter = cols.iterator();
                	while (iter.hasNext()){
                		ColumnInterface c = (ColumnInterface) iter.next();
                		// A matching column without attributes is passed over, so the search
                		// continues and may end in the noColumn error.
                		if (Strings.equal(column, c.getName(), false, false)){
                			ColumnAttributes ca = c.getColumnAttributes();
                			if (ca != null){
                				dataSourceColumn.setColumnType(ca.getColumnType());
                				
                				// The label is the column description when that is non-empty,
                				// otherwise the column name from the attributes.
                				if (ca.getDescription() != null && ca.getDescription().length() > 0){
                				  dataSourceColumn.setColumnLabel(ca.getDescription());
                				}else{
                				  dataSourceColumn.setColumnLabel(ca.getColumnName());	
                				}
                				return dataSourceColumn;
                			}
                		}
                	}
                	String msg = java.text.MessageFormat.format(RB.getStringResource("DataProvider.noColumn.fmt"), 
	                 new String[]{column});
	     	        throw new IllegalArgumentException(msg);
                }else if (o instanceof BriefInformationMap){
                	InformationMap im = getInformationMap(location);
                	if (im == null){
                		String msg = java.text.MessageFormat.format(RB.getStringResource("DataProvider.noInfoMap.fmt"), 
   	     	                 new String[]{location});
                       throw new IllegalArgumentException(msg);
                	}
                	List diList = im.getObjects(true, DataItem.class);
  				    Iterator iter = diList.iterator();
  				    while (iter.hasNext()){
  					  DataItem di = (DataItem) iter.next();
  					  // An item whose ID cannot be read raises InvalidIDException, which is
  					  // ignored so the search moves on to the next item.
  					  try {
						if (!di.getID().equalsIgnoreCase(column) && !di.getLabel().equalsIgnoreCase(column))
							continue;
						dataSourceColumn.setColumnType(InfoMapItemsValueProvider.getDataSourceColumnType(di));
						dataSourceColumn.setColumnLabel(di.getDescription(locale));
						return dataSourceColumn;
					  } catch (InvalidIDException e) {
					  }
  				    }
  				    String msg = java.text.MessageFormat.format(RB.getStringResource("DataProvider.noDataItem.fmt"), 
    		                 new String[]{column});
    	     	    throw new IllegalArgumentException(msg);
                }else throw new IllegalArgumentException(RB.getStringResource("DataProvider.invalidUrl.txt"));
			}else throw new IllegalArgumentException(RB.getStringResource("DataProvider.invalidSource.txt"));
		}catch (java.rmi.RemoteException re){
			 getLogger().error(re.getMessage(), re);
			 throw new ServerConnectionException(re, re.getMessage());
		}catch (ServiceException re){
		    getLogger().error(re.getMessage(), re);	
	        throw new ServerConnectionException(re, re.getMessage());
		}
	}

  // Source types: 1 table, 2 OLAP cube, 4 relational information map,
  // 8 OLAP information map, -1 unknown.
  private long getDataSourceType(MetadataInterface mi) throws ServiceException, java.rmi.RemoteException{
	// A plain InformationMap type is checked further: with a user context, IQUeryUtil reads the
	// map's metadata by entity key and modify time, and an OLAP map gives 8. Otherwise, including
	// when there is no context, the result is 4. For example, "PhysicalTable" gives 1 and "Cube"
	// gives 2.
	String type = mi.getType();
	if ("InformationMap".equals(type)){
		if (userContext != null) {
			InformationMapMetaData metaData = IQUeryUtil.getInfoMapMetaData(mi.getEntityKey(),
					mi.getModifyDate().getTime(), this.userContext.getAuthServer());
			if (metaData != null && metaData.isOLAP()) {
			  return 8L;
			}
		}
		return 4L;
	}else if ("InformationMap.Relational".equals(type)){
	   return 4L;
	}else if ("InformationMap.OLAP".equals(type)){
	  return 8L;	
	}else if ("Table".equals(type) || "PhysicalTable".equals(type)){
	   return 1L;
	}else if ("Cube".equals(type)){
	   return 2L;
	}
	return -1L;
		
}
	
	public DataSourceInterface getDataSourceByPath(String path, Locale locale)	throws ServerConnectionException {
		try{
		  // A null path throws IllegalArgumentException, as does a path that resolves to no
		  // object.
		  if (path == null)
			 throw new IllegalArgumentException();
		  
		  ServerInterface server = userContext.getAuthServer();		  
		  PathUrl pathUrl = null;
		  try{
			pathUrl = PathUrl.newPathUrlFromExistingUrl(server, new PathUrl(path));
		  }catch (IllegalArgumentException e){
		 	 pathUrl = PathUrl.newPathUrlFromAbsolutePath(server, path);
		  }
		    
	      if (pathUrl == null){
	     	    String msg = java.text.MessageFormat.format(RB.getStringResource("DataProvider.invalidDataSource.fmt"), 
					 new String[]{path});
		        throw new IllegalArgumentException(msg);
		  }
	      MetadataInterface mi = server.getObjectByPath(pathUrl);			
 	      if (mi == null)
 	    	throw new IllegalArgumentException();
 	      long type = this.getDataSourceType(mi);
 	      // A type is added only when the path URL carries none, and a read-only URL is first
 	      // copied into a new PathUrl so it can be changed. Both information map codes get the
 	      // type InformationMap; an unknown type (-1) leaves it unset.
 	      if (pathUrl.getType() == null){
 	    	if (!pathUrl.isWritable()){
 	    	  pathUrl = new PathUrl(pathUrl.toString());
          	}
 	    	if (type == 2L)
 	    	  pathUrl.setType("Cube");
 	    	else if (type == 1L)
 	          pathUrl.setType("Table");
 	    	else if (type == 8L)
	    	  pathUrl.setType("InformationMap");
 	        else if (type == 4L)
	    	  pathUrl.setType("InformationMap");
 	       		
 	      }
 	      // The numeric code from getDataSourceType and the absolute path form the returned data
 	      // source.
 	      BaseDataSource ds = new BaseDataSource(type, pathUrl.getAbsolutePath());
 	      return ds;
 	      
		} catch (java.rmi.RemoteException re){
			 getLogger().error(re.getMessage(), re);
			 throw new ServerConnectionException(re, re.getMessage());
		}catch (ServiceException re){
		    getLogger().error(re.getMessage(), re);	
	        throw new ServerConnectionException(re, re.getMessage());
		}
	}
	
	/**
	 * This accessor, getIFileModel and getFileValidator all return null in this class.
	 */
	public Object getRemoteFileModel(){
	  return null;	
	}
	
	public Object getIFileModel(String logicalServerName){
	 return null;	
	}	

    public com.ralnoro.util.FileValidatorInterface getFileValidator(String logicalServerName) {
       return null;
    }
	
	/**
	 * A map of connection information which serves to help connect to the
	 * various servers used by the DataProvider
	 */
	private class FSConnectionMap extends java.util.HashMap {
		/**
		 * Reads slot 1, the JDBC connection, for workspace servers and slot 0, the OLAP session,
		 * for others; the result is null when the server has no entry.
		 */
		public Object getConnection(LogicalServerInterface logicalServer, UserContextInterface userContext ) throws RemoteException, ServiceException{
			Object connection = null;
			if (this.containsKey(logicalServer)){
				DataProvider.UserToConnectionMap userMapping = (DataProvider.UserToConnectionMap) this.get(logicalServer);
				if (isWorkspaceServer(logicalServer)){
					connection = userMapping.getWorkspaceConnection(userContext);
				}else{
					connection = userMapping.getOLAPConnection(userContext);					
				}
			}
			return connection;			
		}
		
	    /**
	     * Adds to or creates the server's user map and puts it back; the user map picks the slot
	     * from the connection's type.
	     */
	    public void addConnection(Object connection, LogicalServerInterface logicalServer, UserContextInterface userContext){			                       
			DataProvider.UserToConnectionMap userMapping = (DataProvider.UserToConnectionMap) this.get(logicalServer);
			if (userMapping == null){
				userMapping = new UserToConnectionMap();
			}
			userMapping.addConnection(connection, userContext);
			this.put(logicalServer, userMapping);
	    }

		/**
		 * Same as the overload above for arguments whose static type is LogicalServer; the server
		 * object is the key in both.
		 */
		public void addConnection(Object connection, LogicalServer logicalServer, UserContextInterface userContext){			                       
			DataProvider.UserToConnectionMap userMapping = (DataProvider.UserToConnectionMap) this.get(logicalServer);
			if (userMapping == null){
				userMapping = new UserToConnectionMap();
			}
			userMapping.addConnection(connection, userContext);
			this.put(logicalServer, userMapping);
	    }

	    /**
	     * Reads slot 2 for this user context; null when the server has no entry.
	     */
	    public IWorkspace getIWorkspace(LogicalServerInterface logicalServer, UserContextInterface userContext){
	    	IWorkspace connection = null;
			if (this.containsKey(logicalServer)){
				DataProvider.UserToConnectionMap userMapping = (DataProvider.UserToConnectionMap) this.get(logicalServer);
				connection = userMapping.getIWorkspace(userContext);
			}
			return connection;
	    }
	    public void addIWorkspace(IWorkspace iWorkspace, LogicalServerInterface logicalServer, UserContextInterface userContext){			                       
			DataProvider.UserToConnectionMap userMapping = (DataProvider.UserToConnectionMap) this.get(logicalServer);
			if (userMapping == null){
				userMapping = new UserToConnectionMap();
			}
			userMapping.addIWorkspace(iWorkspace, userContext);
			this.put(logicalServer, userMapping);
	    }
	    
	    /**
	     * The factory connection goes through UserToConnectionMap.addConnection, which places it
	     * in slot 3 when it is neither an ISession nor a java.sql.Connection.
	     */
	    public void addConnectionFactory(ConnectionInterface connection, LogicalServerInterface logicalServer, UserContextInterface userContext){			                       
			DataProvider.UserToConnectionMap userMapping = (DataProvider.UserToConnectionMap) this.get(logicalServer);
			if (userMapping == null){
				userMapping = new UserToConnectionMap();
			}
			userMapping.addConnection(connection, userContext);
			this.put(logicalServer, userMapping);
	    }

	}
	/**
	 * Every user context key in one UserToConnectionMap maps to the same shared mappingArray, so
	 * slots written for one user context are visible under every other; each user name key has
	 * its own array.
	 */
	private class UserToConnectionMap extends java.util.HashMap {		
		/**
		 * Slots for user context keys are 0 OLAP session, 1 JDBC connection, 2 IWorkspace and 3
		 * factory connection; user name keys use separate arrays with 0 for any connection and 1
		 * for the IWorkspace.
		 */
		private Object[] mappingArray = new Object[4];
		
		/**
		 * Reads slot 0 of the user name's array; null when the name is absent.
		 */
		private Object getConnection(String userName) {
			Object connection = null;
			if (this.containsKey(userName)){
				Object[] mapping = (Object[]) this.get(userName);		
				connection = mapping[0];				
			}
			return connection;
		}
		
	    /**
	     * A new array is made only for a user name not yet present; otherwise slot 0 of the
	     * existing array is overwritten.
	     */
	    public void addConnection(Object connection, String userName) {			                       
			Object[] mapping = (Object[]) this.get(userName);
			if (mapping == null){
				mapping = new Object[4];
			}
			mapping[0] = connection;				
			this.put(userName, mapping);
	    }
	    /**
	     * Reads slot 1 of the user name's array, where addIWorkspace(IWorkspace, String) stores
	     * the workspace.
	     */
	    private IWorkspace getIWorkspace(String userName) {
	    	IWorkspace iWorkspace = null;	    
			if (this.containsKey(userName)){
				Object[] mapping = (Object[]) this.get(userName);				
				if (mapping[1] != null)
				  iWorkspace = (IWorkspace) mapping[1];				
			}
			return iWorkspace;
		}
	    
	    /**
	     * Slot 0 of an existing array is kept, so a cached connection and its workspace live side
	     * by side.
	     */
	    public void addIWorkspace(IWorkspace iWorkspace, String userName) {			                       			
			Object[] mapping = (Object[]) this.get(userName);
			if (mapping == null){
				mapping = new Object[4];
			}
			mapping[1] = iWorkspace;				
			this.put(userName, mapping);
	    }

	    /**
	     * Reads slot 0 for the user context, where addConnection puts ISession objects.
	     */
	    public Object getOLAPConnection(UserContextInterface userContext) {
			Object connection = null;
			if (this.containsKey(userContext)){
				Object[] mapping = (Object[]) this.get(userContext);		
				connection = mapping[0];				
			}
			return connection;
		}
	    /**
	     * Reads slot 1, where addConnection puts java.sql.Connection objects.
	     */
	    public Object getWorkspaceConnection(UserContextInterface userContext) {
	    	Object connection = null;
			if (this.containsKey(userContext)){
				Object[] mapping = (Object[]) this.get(userContext);		
				connection = mapping[1];				
			}
			return connection;
		}
		
	    /**
	     * The slot is chosen by type in this order, so an object that is both an ISession and a
	     * Connection goes to slot 0; an object that matches none changes no slot, but the key is
	     * still registered.
	     */
	    public void addConnection(Object connection, UserContextInterface userContext) {			                       
	    	if (connection instanceof ISession){
				 mappingArray[0] = connection;
			}else if (connection instanceof Connection){
				 mappingArray[1] = connection;
			}else if (connection instanceof ConnectionInterface){
				mappingArray[3] = connection;
			}
			this.put(userContext, mappingArray);
	    }
	    /**
	     * Slot 2 is written only by addIWorkspace(IWorkspace, UserContextInterface).
	     */
	    public IWorkspace getIWorkspace(UserContextInterface userContext) {
	    	IWorkspace iWorkspace = null;	    
			if (this.containsKey(userContext)){
				Object[] mapping = (Object[]) this.get(userContext);				
				 iWorkspace = (IWorkspace) mapping[2];				
			}
			return iWorkspace;
		}
	    
	    /**
	     * Slot 3 is written by addConnectionFactory, or by addConnection for a
	     * ConnectionInterface.
	     */
	    public ConnectionInterface getConnectionFactory(UserContextInterface userContext) {
	    	ConnectionInterface conn = null;	    
			if (this.containsKey(userContext)){
				Object[] mapping = (Object[]) this.get(userContext);				
				 conn = (ConnectionInterface) mapping[3];				
			}
			return conn;
		}
	    
	    public void addIWorkspace(IWorkspace iWorkspace, UserContextInterface userContext) {			                       			
			mappingArray[2] = iWorkspace;				
			this.put(userContext, mappingArray);
	    }
	    
	    /**
	     * Writes slot 3 directly, without the type dispatch in addConnection.
	     */
	    public void addConnectionFactory(ConnectionInterface connectionFactory, UserContextInterface userContext) {			                       			
			mappingArray[3] = connectionFactory;				
			this.put(userContext, mappingArray);
	    }

	}

	/**
	 * A map of connection information which serves to help connect to the
	 * various servers used by the DataProvider
	 */
	private class NonFSConnectionMap extends HashMap {
		/**
		 * Keyed by logical server name; returns slot 0 of the user name's array, and null when
		 * either key is missing.
		 */
		public Object getConnection(String logicalServerName, String userName) {
			Object connection = null;
			if (this.containsKey(logicalServerName)){
				DataProvider.UserToConnectionMap userMapping = (DataProvider.UserToConnectionMap) this.get(logicalServerName);
				connection = userMapping.getConnection(userName);
			}
			return connection;
		}
		
	    /**
	     * Adds to or creates the user map for the server name and stores the connection in slot 0
	     * for that user name.
	     */
	    public void addConnection(Object connection, String logicalServerName,
				String userName) {			                       
			DataProvider.UserToConnectionMap userMapping = (DataProvider.UserToConnectionMap) this.get(logicalServerName);
			if (userMapping == null){
				userMapping = new UserToConnectionMap();
			}
			userMapping.addConnection(connection, userName);
			this.put(logicalServerName, userMapping);
	    }

	    /**
	     * Returns slot 1 of the user name's array, the workspace that getNonFSWorkspaceConnection
	     * caches.
	     */
	    public IWorkspace getIWorkspace(String logicalServerName, String userName){
	    	IWorkspace iWorkspace = null;
			if (this.containsKey(logicalServerName)){
				DataProvider.UserToConnectionMap userMapping = (DataProvider.UserToConnectionMap) this.get(logicalServerName);
				iWorkspace = userMapping.getIWorkspace(userName);
			}
			return iWorkspace;
	    }
	    public void addIWorkspace(IWorkspace iWorkspace, String logicalServerName, String userName){			                       
			DataProvider.UserToConnectionMap userMapping = (DataProvider.UserToConnectionMap) this.get(logicalServerName);
			if (userMapping == null){
				userMapping = new UserToConnectionMap();
			}
			userMapping.addIWorkspace(iWorkspace, userName);
			this.put(logicalServerName, userMapping);
	    }	    
	}
}
