package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASIOMDefs.UUIDSeqHolder;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.IMDXServerHelper;
import com.ralnoro.iom.SASMDX.ISession_1_1;
import com.ralnoro.iom.SASMDX.ResultSetTypeSeqHolder;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution.ConnectionResources;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution.UserSessionConnectionDecorator;
import com.ralnoro.iquery.execution.instructions.OLAPDataSetFactory;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl;
import com.ralnoro.iquery.metadata.physical.oma.OMASASOlapServer;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.omg.CORBA.SystemException;

public class OLAPConnectionInfoUtil {

    /**
     * Executes the cube query on the given MDX server and returns the resulting data set.
     * @param BusinessModel businessModel  : The logical representation of the cube.
     * @param String query : The MDX cube query to be run.
     * @param IMDXServer mdxServer : The server the query is run on.
     * @return OLAPDataSet from the given server
     * @throws IQueryServicesException thrown if unable to get the olapDataSet.
     */
    public  synchronized static OLAPDataSet  executeQuery(BusinessModel businessModel, String query, IMDXServer mdxServer)
        throws IQueryServicesException {

        // Get the OLAPDataSet
        OLAPDataSet olapDS=null;
        try {
            // A context type of 0 is always used here. The MetadataInterface overloads let the
            // caller choose it.
            olapDS = new OLAPDataSet(mdxServer,query,0);

        } catch (OLAPException oe) {
            // throw exception
        	Object[] msgArgs = {getMessage("OLAPConnectionInfoUtilQueryFailed.txt")};
        	ArrayMessageFormatter msF = new ArrayMessageFormatter(2,msgArgs);
        	MDXGenerationUtil.applyDebugStatement(query,OLAPConnectionInfoUtil.class);
        	IQueryServicesException ge = new IQueryServicesException(msF.toString() ,oe);
            throw ge;
        }
        return olapDS;
    }// end executeQuery()
    
    
    /**
     * Executes the cube query on the metadata interface that was given and return the data set from one of the servers currently in the 
     * model.  Most of the time the metadata interface should be the one that was used to generate the query, but if it is null we will
     * try to use the business model provided. 
     * 
     * @param businessModel
     * @param query
     * @param metadataInterface
     * @return
     * @throws IQueryServicesException
     */
    public  synchronized static OLAPDataSet  executeQuery(BusinessModel businessModel, String query, MetadataInterface metadataInterface )
            throws IQueryServicesException {
    	// This delegates with context type 0 and throwErrorMessage false, so a query failure
    	// yields null, not an exception.
    	return executeQuery(businessModel,query,metadataInterface,0,false);
    }

    /**
	 * Executes the cube query on the metadata interface that was given and return the data set from one of the servers currently in the 
	 * model.  Most of the time the metadata interface should be the one that was used to generate the query, but if it is null we will
	 * try to use the business model provided. 
     * 
     * @param businessModel
     * @param query
     * @param metadataInterface
     * @return
     * @throws IQueryServicesException
     */
	public  synchronized static OLAPDataSet  executeQuery(BusinessModel businessModel, String query, MetadataInterface metadataInterface, int contextType, boolean throwErrorMessage )
	    throws IQueryServicesException {

		// Get the OLAPDataSet
		OLAPDataSet olapDS=null;
		Object connection = null;
		boolean constructMetadataOnFly = false;
		try {
			if(metadataInterface!=null){
				connection = metadataInterface.getConnection();
			} else {
				// When no interface is given, one is borrowed from the business model. Its
				// connection is used for the data set, and the interface is released after
				// success.
				metadataInterface = BusinessQueryOLAPUtil.getMetadataInterface(businessModel);
				connection = metadataInterface.getConnection();
				constructMetadataOnFly = true;
				MDXGenerationUtil.applyDebugStatement("Metadata Interface was null, we will try to use the businesModel to get the connection: "
						,OLAPConnectionInfoUtil.class);
			}
			if(connection!=null){
				olapDS = new OLAPDataSet(connection,query,contextType);
				// A metadata interface fetched from the business model inside this method is
				// released once the data set is built. One passed in by the caller is left for the
				// caller to release.
				if(constructMetadataOnFly){
					BusinessQueryOLAPUtil.releaseMetadataInterface(metadataInterface);
				}
			} else {
				MDXGenerationUtil.applyDebugStatement(query,OLAPConnectionInfoUtil.class);
				// A null connection always throws, whatever throwErrorMessage says. Only
				// OLAPException failures can be suppressed.
				throw new IQueryServicesException(getMessageFormatter("OLAPDataSetFactory.createConnection.Connection.txt"));
			}
		} catch (OLAPException oe) {
			MDXGenerationUtil.applyDebugStatement(query,OLAPConnectionInfoUtil.class);
			// throw exception
			if(throwErrorMessage){
				throw new IQueryServicesException(getMessage("OLAPConnectionInfoUtilQueryFailed.txt"), oe);
			} else {
				MDXGenerationUtil.applyDebugStatement("An error was throw from this query but it was not necessary to report."+query,OLAPConnectionInfoUtil.class);
			}
		}
		// The result is null when the query failed and throwErrorMessage was false. Otherwise it
		// is a data set built on the connection.
		return olapDS;
	}// end executeQuery()
	
    /**
     * @param logicalServerInterface
     * @param userContextInterface
     * @param locale
     * @return
     * @throws IQueryServicesException
     */
    public static IMDXServer fetchPFSConnectionIsession(
            LogicalServerInterface logicalServerInterface,
            UserContextInterface userContextInterface, 
            Locale locale) 
    throws IQueryServicesException {
        
        IMDXServer mdxServer = null;

        try {
            ConnectionInterface connection = ConnectionResources.getConnection(
                logicalServerInterface,
                userContextInterface);
           
            // Narrowing and the locale check run only for OLAP servers. For any other server type,
            // mdxServer stays null and the method ends in the "bad server object" exception below.
            if(isOLAPServer(logicalServerInterface)){
                org.omg.CORBA.Object obj = connection.getObject();
                mdxServer = IMDXServerHelper.narrow(obj);
                
                // The locale is required only on the OLAP path. A null locale is rejected with an
                // IllegalArgumentException whose cause carries the same localized message.
                if (locale == null) {
                    MessageFormatter msg =
                        IQDataServicesResourceBundle.getMessageFormatter("ConnectionRecycler.fetchPFSConnection.NoLocale.txt");
                    IllegalArgumentException e = new IllegalArgumentException(msg.toString());
                    e.initCause(new ExecutionException(msg));
                    throw e;
                }
            }
            
        } catch (java.rmi.RemoteException e) {
            //Logger.error does not have MessageFormat API, use ArrayMessageFormatter to create the appended message.
            Object[] msgArgs = 
            {logicalServerInterface.toString(),getMessage("OLAPConnectionInfoUtilBadServerObj.txt")};
            ArrayMessageFormatter msF = new ArrayMessageFormatter(2,msgArgs);
            // Each connection failure logs the server with the bad-object message and rethrows the
            // cause's localized message. The three catch blocks differ only in the exception type.
            Logger.error(msF.toString(),OLAPConnectionInfoUtil.class) ;
            
            throw new IQueryServicesException(e.getLocalizedMessage(), e);
        } catch (ConnectionFactoryException e) {
            //Logger.error does not have MessageFormat API, use ArrayMessageFormatter to create the appended message.
            Object[] msgArgs = 
            {logicalServerInterface.toString(),getMessage("OLAPConnectionInfoUtilBadServerObj.txt")};
            ArrayMessageFormatter msF = new ArrayMessageFormatter(2,msgArgs);
            Logger.error(msF.toString(),OLAPConnectionInfoUtil.class);
            
            throw new IQueryServicesException(e.getLocalizedMessage(), e);

        } catch (ServiceException e) {
            //Logger.error does not have MessageFormat API, use ArrayMessageFormatter to create the appended message.
            Object[] msgArgs = 
                {logicalServerInterface.toString(),getMessage("OLAPConnectionInfoUtilBadServerObj.txt")};
            ArrayMessageFormatter msF = new ArrayMessageFormatter(2,msgArgs);
            Logger.error(msF.toString(),OLAPConnectionInfoUtil.class);
                
                throw new IQueryServicesException(e.getLocalizedMessage(), e);
        }

        // This is reached when the server is not an OLAP server or the narrow returned null. Both
        // cases surface as one IQueryServicesException.
        if(mdxServer == null){
            Object [] msgArgs = {getMessage("OLAPConnectionInfoUtilBadServerObj.txt")};
            Logger.error(logicalServerInterface.toString(),OLAPConnectionInfoUtil.class) ;
        	//Logger.error does not have MessageFormat API, use ArrayMessageFormatter to create the appended message.
        	ArrayMessageFormatter msF = new ArrayMessageFormatter(2,msgArgs);
     		throw new IQueryServicesException(msF.toString() );
        } else {
            return mdxServer;
        }
    }
    
    /**
     * Takes the result set and returns the col axis in it.
     * @param OLAPDataSet olapDataSet
     * @return AxisInterface from OLAPDataSet's column axis (axes[0])
     * @throws OLAPException thrown if unable to get the columns axis because we can't reach the result meta data is not 
     * available.
     */
    public static AxisInterface getAxisInQuery(OLAPDataSet olapDataSet) throws OLAPException {

        // Get the columns from the data set.
        ResultSetMetadataInterface resultSetMeta = olapDataSet.getResultSetMetadata();
        // Index 0 with a count of -1 asks for the axes starting from the first one. Only axes[0],
        // the column axis, is returned, so a result with no axes raises an index error here.
        AxisInterface[] axes = resultSetMeta.getAxes(0,-1);


        AxisInterface columnAxis = axes[0];
        return columnAxis;

    }// end getAxisInQuery(...)

    /**
     * Returns an OLAPConnectionResource that wraps a connection to an olap server available in the metadata exposed in 
     * this businessModel.
     * 
     * @param businessModel
     *            has olap server metadata objects
     * @return an OLAPConnectionResource object for a session on the server in the business model
     * @throws IQueryServicesException
     *             if the behaviour of this operation differs from expectations
     * 
     */
    public static OLAPConnectionResource getConnection(BusinessModel businessModel) throws IQueryServicesException {
        // Prepare configuration
        if (businessModel == null) {
            throw new IllegalArgumentException(getMessage("OLAPConnectionInfoUtilNoModel.txt"));
        }
        RetrievalPolicy policy = new RetrievalPolicy();
        // A lifetime of 1 is set on a fresh policy so a caller that gives no policy still gets a
        // bounded connection lifetime from the recycler.
        policy.getConnectionConfiguration().setConnectionLifetime(1);
        return getConnection(businessModel, policy);
    }

    /**
     * Returns an OLAPConnectionResource holding an olap connection for a server found in the
     * businessModel, and obeying the lifetime in the connection's configuration
     * 
     * @param businessModel
     *            has olap servers
     * @return an OLAPConnectionResource
     * @throws IQueryServicesException
     *             if unsuccessful
     * 
     */
    public static OLAPConnectionResource getConnection(BusinessModel businessModel, RetrievalPolicy policy)
        throws IQueryServicesException {
        if (businessModel == null) {
            throw new IllegalArgumentException(getMessage("OLAPConnectionInfoUtilNoModel.txt"));
        }
        DataSelection dataSelection = null;
        OLAPConnectionResource olapConn = null;

        boolean createdNewSelection = false;
        try {
            ConnectionInterface connection = null;
            // A selection is found in this order: the model itself, the first DataSelection among
            // its objects, then its base model. Only when all three fail is a temporary selection
            // built, and that one is disposed in finally.
            if (businessModel instanceof DataSelection) {
                dataSelection = (DataSelection)businessModel;
            } else {
                // Only the first DataSelection found is used when the model holds several.
                List dataSelectionList = businessModel.getObjects(true, DataSelection.class);
                if (dataSelectionList.size() > 0) {
                    dataSelection = (DataSelection)dataSelectionList.get(0);
                } else {
                    BusinessModel baseModel = businessModel.getBaseModel();
                    if (baseModel instanceof DataSelection) {
                        dataSelection = (DataSelection)baseModel;
                    } else {
                        createdNewSelection = true;
                        dataSelection = DataSelectionFactory.newDataSelection(businessModel);
                    }
                }
            }

            ConnectionRecycler recycler = getConnectionRecycler(businessModel);
            // The logical server comes from the first cube of the selection. If the selection has
            // no cube, a GenerationException is thrown here, and it passes out of this method
            // because none of the catch clauses handle it.
            connection =
                recycler.getConnection(dataSelection, getLogicalServer(getCube(dataSelection)), policy);

            // test to see that this is not null
            if (connection == null) {
                Logger.error(businessModel.toString(),OLAPConnectionInfoUtil.class);
                MessageFormatter msF = getMessageFormatter("OLAPDataSetFactory.createConnection.Connection.txt");
                throw new IQueryServicesException(msF);
            }

            // The recycler may return the pooled connection wrapped in a user-session decorator.
            // It is unwrapped here so the instanceof check below sees the real resource type.
            if (connection instanceof UserSessionConnectionDecorator){
                connection = ((UserSessionConnectionDecorator) connection).getComponent();
            }

            if (connection instanceof OLAPConnectionResource) {
                olapConn = (OLAPConnectionResource)connection;
            } else {
                Logger.error(businessModel.toString(),OLAPConnectionInfoUtil.class);
                throw new IQueryServicesException(
                    IQDataServicesResourceBundle.getStringResource("OLAPConnectionInfoUtilBadDataSource.txt"));
            }

            boolean debug = Logger.isDebugEnabled(OLAPConnectionInfoUtil.class);
            if (debug){
                // This debug branch runs after the unwrap above, so the decorator test below is
                // only true when a decorator wrapped another decorator.
                Logger.debug("Connection obtained by " + BusinessQueryOLAPUtil.class.getName() + "@" + Integer.toHexString(OLAPConnectionInfoUtil.class.hashCode()) + "\n    connection = " + connection.toString(), OLAPConnectionInfoUtil.class);
                // This logs the inner connection only for a second layer of decoration, because
                // the outer layer was already removed.
                if (connection instanceof UserSessionConnectionDecorator){
                    ConnectionInterface decoratedConn = ((UserSessionConnectionDecorator)connection).getComponent();
                    Logger.debug("   Wrapping connection = " + decoratedConn, OLAPConnectionInfoUtil.class);
                }
            }
        } catch (RemoteException e) {
            throw new IQueryServicesException(e.getLocalizedMessage(), e);
        } catch (ConnectionFactoryException e) {
            throw new IQueryServicesException(e.getLocalizedMessage(), e);
        } catch (ServiceException e) {
            throw new IQueryServicesException(e.getLocalizedMessage(), e);
        } finally {
            // The selection is disposed only when this method created it through the factory. A
            // selection that came from the model, its object list or its base model belongs to the
            // caller and is left open. Disposal runs in finally, so it also happens when the
            // connection lookup throws.
            if (createdNewSelection) {
                if (null != dataSelection) {
                    dataSelection.dispose();
                }
            }
        }
        // The connection has already been checked above and either assigned or rejected, so this
        // check is a last guard before returning.
        if (olapConn == null) {
            Logger.error(businessModel.toString(),OLAPConnectionInfoUtil.class);
            MessageFormatter msF = getMessageFormatter("OLAPDataSetFactory.createConnection.Connection.txt");
            throw new IQueryServicesException(msF);
        }
        return olapConn;
    }
    
    /**
     * @param businessModel
     * @return
     * @throws IQueryServicesException
     */
    public static ConnectionRecycler getConnectionRecycler(BusinessModel businessModel) 
    throws IQueryServicesException {
        if (businessModel == null) {
            throw new IllegalArgumentException(getMessage("OLAPConnectionInfoUtilNoModel.txt"));
        }
        
        ConnectionRecycler recycler = null;
        try {
            // Recyclers are looked up per session of the business model, so models that share a
            // session share pooled connections.
            recycler = ConnectionRecycler.getInstance(businessModel.getSession());
        } catch (RemoteException e) {
            throw new IQueryServicesException(e.getLocalizedMessage(), e);
        }
        
        if (recycler == null) {
            Logger.error(businessModel.toString(),OLAPConnectionInfoUtil.class);
            MessageFormatter msF = getMessageFormatter("OLAPDataSetFactory.createConnection.Connection.txt");
            throw new IQueryServicesException(msF);
        }

        return recycler;
    }

    /**
     * returns the first cube in the list of data sources found on the businessModel
     * 
     * @param bm
     * @return DataSourceCube
     * @throws GenerationException if there is no DataSourceCube object or if bm is null
     */
    public static DataSourceCube getCube(BusinessModel bm) throws GenerationException{
        List cubes = getDataSources(bm);
        // An empty list is normally caught inside getDataSources, which also throws on empty. This
        // check repeats the same error for safety.
        if (cubes.size()==0){
        	throw new GenerationException(getMessage("OLAPConnectionInfoUtilBadDataSource.txt"));
		}
        return getCube(cubes);
    }

    /**
     * returns the first cube in the list of data sources found on the businessModel
     * 
     * @param ds
     * @return DataSourceCube
     * @throws GenerationException if there is no DataSourceCube object or if ds is null
     * 
     */
    public static DataSourceCube getCube(DataSelection ds) throws GenerationException {
        List cubes = getDataSources(ds);
        return getCube(cubes);
    }

    /**
     * returns the first cube in the list
     * 
     * @param cubes
     * @return DataSourceCube
     * @throws GenerationException if there is no DataSourceCube object
     * 
     */
    public static DataSourceCube getCube(List cubes) throws GenerationException {
    	if (cubes.size()==0){
    		throw new GenerationException(getMessage("OLAPConnectionInfoUtilBadDataSource.txt"));
    	}
		DataSourceCube dsCube = null;
		// Only the first data source is considered. When it is not a DataSourceCube, the lookup
		// fails even if a later entry is one.
		Object cubeObject = cubes.get(0);
		if(cubeObject instanceof DataSourceCube){
			dsCube = (DataSourceCube)cubeObject ; 
		} else {
			//Logger.error does not have MessageFormat API, use ArrayMessageFormatter to create the appended message.
			Object[] msgArgs = {getMessage("OLAPConnectionInfoUtilBadDataSource.txt")};
			Logger.error(cubeObject.toString(),OLAPConnectionInfoUtil.class);
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2,msgArgs);
			GenerationException e = new GenerationException (msF);
			throw e;
		}
        if( null == dsCube ){
        	//Logger.error does not have MessageFormat API, use ArrayMessageFormatter to create the appended message.
        	Object[] msgArgs = {getMessage("OLAPConnectionInfoUtilBadDataSource.txt")};
        	Logger.error(cubeObject.toString(),OLAPConnectionInfoUtil.class);
        	ArrayMessageFormatter msF = new ArrayMessageFormatter(2,msgArgs);
            GenerationException e = new GenerationException (msF);
            throw e;
        }
        return dsCube;
    }

    /**
     * Gets the cube name for the given businessModel.
     * @param businessModel
     * @return The Cube Name
     */
    public static String getCubeName(BusinessModel businessModel) throws GenerationException
    {
        // The name stays empty only if getCube returns without a cube, which it never does,
        // because every failure throws.
        String cubeName = "";
        try
        {
            cubeName = getCube(businessModel).getCubeName();
        }
        catch (MetadataException e)
        {
            throw new GenerationException(getMessage("OLAPConnectionInfoUtilBadDataSource.txt"));
        }
        return cubeName;
    }
    
    /**
     * @param data selection for which we are trying to find a cube Name
     * @return cube name
     * @throws GenerationException
     */
    public static String getCubeName(DataSelection ds ) throws GenerationException{
    	// The name is taken from the selection's business model, not from the selection's own data
    	// sources. A null ds throws a NullPointerException here.
    	String cubeName =  getCubeName(ds.getBusinessModel());
    	return cubeName;
    }

    /**
     * Returns the list of cube data sources for bm, which must be non-null, or an exception is thrown
     * 
     * @param bm
     *            the business model
     * @return the data sources in the model
     * @throws GenerationException
     * 
     */
    public static List getDataSources(BusinessModel bm) throws GenerationException {

        List dataSources = null;

        if (bm == null) {
            throw new IllegalArgumentException(getMessage("OLAPConnectionInfoUtilNoModel.txt"));
        }

        // Both a null list and an empty list are reported with the same bad-data-source message,
        // so callers see one failure for "no cube".
        dataSources = bm.getObjects(true, DataSourceCube.class);

        if (null == dataSources) {
            throw new GenerationException(getMessage("OLAPConnectionInfoUtilBadDataSource.txt"));
        }

        if (dataSources.size() == 0) {
            throw new GenerationException(getMessage("OLAPConnectionInfoUtilBadDataSource.txt"));
        }

        return dataSources;
    }

    /**
     * Returns the list of cube data sources for ds; for a null ds, an exception is thrown
     * 
     * @param ds
     *            the data selection
     * @return the data sources in the selection
     * @throws GenerationException
     * 
     */
    public static List getDataSources(DataSelection ds) throws GenerationException {
    	List dataSources = null;
    	if(ds==null){
    		throw new IllegalArgumentException(getMessage("OLAPConnectionInfoUtilNoModel.txt"));
    	}
    	dataSources = ds.getObjects(true, DataSourceCube.class);
        if(null==dataSources){
        	throw new GenerationException(getMessage("OLAPConnectionInfoUtilBadDataSource.txt"));
        }
        if(dataSources.size()==0){
        	throw new GenerationException(getMessage("OLAPConnectionInfoUtilBadDataSource.txt"));
        }
        return dataSources;
    }
    
    
    /**
     * Extract the logical server from the cube.
     * @param dataSource
     * @return
     * @throws MetadataException
     */
    public static LogicalServer  getLogicalServer(Cube dataSource) throws MetadataException {
    	
    	List servers = new ArrayList();
        LogicalServer logicalServer = null;
        
        if( dataSource != null ){ 
	         // The owning schema is cast to OMAResourceImpl and its session is fetched before the
	         // servers are read. A schema of another type fails with ClassCastException.
	         OlapSchema olapSchema = dataSource.getOwningOlapSchema();
	         //get the OLAPSchema...can it find the server.
	         OMAResourceImpl  oRes = ( OMAResourceImpl )olapSchema;
	         oRes.getSession();
	         
	         servers = dataSource.getOwningOlapSchema().getSoftwareServers();
	         
		        // Only the first software server is examined. When it is not an OMASASOlapServer,
		        // no logical server is found and an IllegalStateException follows.
		        if(servers.size()> 0){
		        	Object object = servers.get(0) ;
		        	if(object instanceof OMASASOlapServer){
			            OMASASOlapServer olapServer = (OMASASOlapServer)object;
			           	logicalServer  = olapServer.getLogicalServer();
		        	}
		        }
        }   
        if( logicalServer == null ){
        	// String.valueOf keeps the message buildable when dataSource is null.
        	Object[] msgArgs = {String.valueOf(dataSource),getMessage("OLAPConnectionInfoUtilNullServer.txt")};
        	ArrayMessageFormatter msF = new ArrayMessageFormatter(2,msgArgs);
        	IllegalStateException e = new IllegalStateException(msF.toString());
        	throw e;
        }
        return logicalServer;
    }
    
    /**
     * Returns the logical server for the data source selected on the businessModel.
     * 
     * @param dataSource
     *            the logical OLAP server is obtained from here
     * @return logicalServer the logical server info for the data source
     * @throws GenerationException
     *            if no server exists for datasource
     * 
     */
    public static LogicalServerInterface getLogicalServer(DataSourceCube dataSource) throws GenerationException {
        LogicalServerInterface server = null;
        if(dataSource != null){
        	try {
				// A cube whose server lookup fails with MetadataException is reported as a
				// GenerationException with that cause. A null dataSource skips the lookup and ends
				// in the null-server error.
				server = dataSource.getServer().getLogicalServerInterface();
			} catch (MetadataException e) {
				throw new GenerationException(e,getMessage("OLAPStrategyMetadataExceptionGetServer.txt"));
			}
        }
        // This covers both a null dataSource and a server that reports no logical server
        // interface.
        if(null==server){
        	//Logger.error does not have MessageFormat API, use ArrayMessageFormatter to create the appended message.
        	Object[] msgArgs = {getMessage("OLAPConnectionInfoUtilNullServer.txt")};
        	Logger.error(String.valueOf(dataSource),OLAPConnectionInfoUtil.class);
        	ArrayMessageFormatter msF = new ArrayMessageFormatter(2,msgArgs);
        	GenerationException e = new GenerationException(msF.toString());
        	throw e;
        }
        return server;
    }


	/**
	 * @param key the resource key
	 * @return the localized string
	 */
	protected static String getMessage(String key) {
		return IQDataServicesResourceBundle.getStringResource(key);
	}
	protected static String getMessage(String key,Object[] args) {
		return IQDataServicesResourceBundle.getMessageString(key,args);
	}
	protected static MessageFormatter getMessageFormatter(String key) {
		return IQDataServicesResourceBundle.getMessageFormatter(key);
	}
	protected static MessageFormatter getMessageFormatter(String key,Object[] args) {
		return IQDataServicesResourceBundle.getMessageFormatter(key,args);
	}
    /**
     * This method uses the OLAPDataSetFactory to obtain the connection to the underlying Pool.
     * 
     * @param data selection containing the business model.
     * @param logicalServer the server/pool you want to get to.
     * @return
     * @throws GenerationException
     */
    public static OLAPConnectionResource getOLAPConnectionResource( DataSelection dataSelection, LogicalServerInterface logicalServer , RetrievalPolicy retrievalPolicy) throws GenerationException {
    	ConnectionInterface connection = null;
    	OLAPConnectionResource olapConnection = null;
    	try {
    		// Any ExecutionException from the factory is wrapped as a GenerationException. A
    		// connection that is null or of another type is rejected below with the bad-connection
    		// message.
    		connection =  OLAPDataSetFactory.getOLAPConnectionResource(dataSelection,logicalServer,retrievalPolicy);
		} catch (ExecutionException e) {
			Logger.error(logicalServer.toString(),OLAPConnectionInfoUtil.class);
			throw new GenerationException(e,getMessage("OLAPStrategyExecutionExceptionGetServer.txt"));
		}
		if(null==connection){
			Logger.error(logicalServer.toString(),OLAPConnectionInfoUtil.class);
			throw new GenerationException(getMessage("OLAPConnectionInfoUtilBadOLAPConnection.txt"));
		}
		if(connection instanceof OLAPConnectionResource){
			olapConnection = (OLAPConnectionResource)connection;
			if(null==olapConnection){
				Logger.error(logicalServer.toString(),OLAPConnectionInfoUtil.class);
				throw new GenerationException(getMessage("OLAPConnectionInfoUtilBadOLAPConnection.txt"));
			} else {
				return olapConnection;
			}
		} else {
			Logger.error(connection.toString(),OLAPConnectionInfoUtil.class);
			throw new GenerationException(getMessage("OLAPConnectionInfoUtilBadOLAPConnection.txt"));
		}
    }
    
    /**
     * 
     * @param session the ISession currently used to perform all the plug in activities.
     * @return  a UUIDSeqHolder, with all the UUID, for the queries, that have opened results at this time
     * @throws IQueryServicesException thrown when there is a SAS Failure.
     */
    public static UUIDSeqHolder getOpenResultSetsForISession(ISession_1_1 session) throws IQueryServicesException {
        UUIDSeqHolder queryID = new UUIDSeqHolder();
        StringSeqHolder queryStmt = new StringSeqHolder();
        ResultSetTypeSeqHolder resultSetTypes = new ResultSetTypeSeqHolder();
        StringSeqHolder lastUpdateTime = new StringSeqHolder();
        LongSeqHolder sizes = new LongSeqHolder();
        LongSeqHolder totalCells = new LongSeqHolder();
        LongSeqHolder readCells = new LongSeqHolder();
        try{
            // All seven holders are out parameters filled by the server. Only the query ids are
            // returned, and the other holders are used just for debug output.
            session.ListQueries_2(queryID,queryStmt,resultSetTypes,lastUpdateTime,sizes,totalCells,readCells);
            MDXGenerationUtil.applyDebugStatement(queryStmt.toString(),OLAPConnectionInfoUtil.class);
        }catch(GenericError e){
        	String[] msgArgs ={IQDataServicesResourceBundle.getStringResource("PreFilterDLLGenerationExcGetOpenResults.txt")};
        	Logger.error(queryStmt.toString(),OLAPConnectionInfoUtil.class);
        	ArrayMessageFormatter msF = new ArrayMessageFormatter(2,msgArgs);
        	IQueryServicesException ee = new IQueryServicesException(msF.toString(),e);
        	throw ee;
        }
        // Open results are only logged. An empty id sequence is returned as is.
        if( queryID.value.length > 0 ){
        	MDXGenerationUtil.applyDebugStatement("Any open results using this query statment:"+queryStmt.toString(),OLAPConnectionInfoUtil.class);
        }
        return queryID;
    }
    
	/**
	 * check to see if this is an OLAP connection to a server.
	 * @param connection the connection to a server.
	 * @return true the connection points to an olap server
	 */
	public static boolean isOLAP(ConnectionInterface connection){
		boolean isOLAP = false;
		
		try {
			// A CORBA SystemException during narrowing is logged, and the method returns false
			// rather than propagating it.
			IMDXServer mdxServer = IMDXServerHelper.narrow(connection.getObject());
			isOLAP = mdxServer!=null;
		} catch (SystemException e) {
			Logger.error(getMessage("OLAPConnectionInfoUtilBadMDXServer.txt"),OLAPConnectionInfoUtil.class,e);
		} 
				
		return isOLAP;
	}
	
	/**
	 * checks to see if this is an OLAP Server.
	 * @param logicalServer
	 * @return
	 * @throws RemoteException
	 * @throws ServiceException
	 */
	public static boolean isOLAPServer(LogicalServerInterface logicalServer)  throws RemoteException, ServiceException  {
	    // The server type is matched by comparing the logical server's class identifier with this
	    // fixed id, using exact, case-sensitive equality after lowercasing the constant. An
	    // identifier reported in upper case would not match.
	    String olapServerId = "f3f46472-1e31-11d5-87c2-00c04f38f9f6".toLowerCase();
	    return logicalServer.getClassIdentifier().equals(olapServerId);
	}
}
