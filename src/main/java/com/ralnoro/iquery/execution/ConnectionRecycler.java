package com.ralnoro.iquery.execution;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCache;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCacheException;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.omg.CORBA.SystemException;

/**
 * Provides and keeps track of the PFS connections of a session, per logical server and user,
 * and closes them when the session ends.
 */
public class ConnectionRecycler implements Serializable, SessionContextDependentCache.SessionContextEndListener
{
	/**
	 * The key for caching the recycler in the session.
	 */
	private static final String SESSION_CACHE_KEY = "com.ralnoro.iquery.execution.ConnectionRecycler";
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * A cache of the recyclers per session
	 */
	private static final SessionContextDependentCache _sessionCache = SessionContextDependentCache.getNewInstance();
	
	/**
	 * A map of logical server entity keys to maps of user unique ids
	 * to non-closeable PFS connections
	 */
	protected ServerToUserMapping _connectionMap;
	
	/**
	 * The string for creating a new temporary table name using a prefix and a
	 * counter
	 */
	protected String _temporaryTableName;
	/**
	 * The counter for creating a new temporary table name
	 */
	protected int _counter;
	private boolean debug;
	
	/**
	 * Constructor
	 */
	private ConnectionRecycler()
	{
		// Each session gets one recycler through getInstance, which is the only caller of this
		// private constructor.
		super();
		_connectionMap = new ServerToUserMapping();
		// Temporary table names are this prefix followed by the counter, so the first name handed
		// out is "A1".
		_temporaryTableName = "A";
		_counter = 0;
		debug = Logger.isDebugEnabled(this);
	}
	
	/**
	 * Return a PFS connection.  When connectionLifetime of the retrieval policy
	 * is 0 then a new closable PFS connection is caused to be made on
	 * every call to this method; when it is 1 the non-closeable connection of the user is reused.
	 * Because PFS connections can not be closed by the session that made the connection, but
	 * rather only by the ID that created that session, this method of the ConnectionRecycler is
	 * the correct place to make and provide PFS connections as needed.
	 * 
	 * @param dataSelection 
	 * 			The DataSelection for which a PFS connection is being requested.
	 * @param logicalServer
	 *            requested logical server. Required.
	 * @param retrievalPolicy 
	 * 			The policy to be used in the case of data retrieval.  
	 * @return ConnectionInterface
	 *            a connection to the logical server, associated with authServer
	 *            for the calling thread
	 * @preconditions none
	 */
	public synchronized ConnectionInterface getConnection(DataSelection dataSelection,
			LogicalServer logicalServer, RetrievalPolicy retrievalPolicy)
			throws RemoteException, ConnectionFactoryException, ServiceException 
	{
		// The session's user context decides both the authentication server that resolves the
		// logical server and the key under which the connection is cached.
		UserContextInterface userContext = dataSelection.getSession().getUserContext();
		LogicalServerInterface lsi = getLogicalServerInterfaceUsingAuthServer(
				logicalServer, userContext);
		return getConnection(dataSelection, lsi, retrievalPolicy);
	}

	/**
	 * Return a PFS connection.  When connectionLifetime of the retrieval policy
	 * is 0 then a new closable PFS connection is caused to be made on
	 * every call to this method; when it is 1 the non-closeable connection of the user is reused.
	 * Because PFS connections can not be closed by the session that made the connection, but
	 * rather only by the ID that created that session, this method of the ConnectionRecycler is
	 * the correct place to make and provide PFS connections as needed.
	 * 
	 * @param dataSelection 
	 * 			The DataSelection for which a PFS connection is being requested.
	 * @param logicalServer
	 *            requested logical server. Required.
	 * @param retrievalPolicy 
	 * 			The policy to be used in the case of data retrieval.  
	 * @return ConnectionInterface
	 *            a connection to the logical server, associated with authServer
	 *            for the calling thread
	 * @preconditions none
	 */
	public synchronized ConnectionInterface getConnection(DataSelection dataSelection,
			LogicalServerInterface logicalServer, RetrievalPolicy retrievalPolicy)
			throws RemoteException, ConnectionFactoryException, ServiceException 
	{
		// A cancel arriving while the connection is being obtained is recorded here
		// and reported as a ConnectionFactoryException once connecting completes.
		final boolean[] _killedWhileConnecting = new boolean[] { false };
		// The listener is registered only while the connection is being obtained and records a
		// cancel instead of acting on it, because no connection exists yet to close or kill.
		final DataSelection listenerDs = dataSelection;
		CancelQuerySupport.CancelQueryListener preConnectListener = new CancelQuerySupport.CancelQueryListener() 
		{
			public void cancelQueryPerformed(CancelQuerySupport.CancelQueryEvent event) 
			{
				if (debug) {
				Logger.debug("cancelQueryPerformed on " + listenerDs + " " + listenerDs.getClass().getName() + "@" + 
									Integer.toHexString(listenerDs.hashCode()) + 
									" before connection complete " + 
	  								" by event=" + event, getClass());
				}
				_killedWhileConnecting[0] = true;
			}
			public SessionContextInterface getSession() 
			{
				return listenerDs.getSession();
			}
		};
		// dataSelection is used here before the null check below, so that check only sets which
		// exception a null DataSelection produces.
		CancelQuerySupport.registerQueryListener(dataSelection, preConnectListener);
		
		Locale locale = null;
		// The locale is read only for OLAP servers; for any other server it stays null and is not
		// used when the connection is built.
		if (isOLAPServer(logicalServer)) 
		{
		    if (dataSelection == null) 
		    {
		        MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter(
		                "ConnectionRecycler.getConnection.NoDataSelection.txt");
		        IllegalArgumentException e = new IllegalArgumentException(msg.toString());
		        e.initCause(new ExecutionException(msg));
		        throw e;
		    }
        locale = dataSelection.getDataLocale();
		}

		UserContextInterface userContext = dataSelection.getSession().getUserContext();
		if (debug) {Logger.debug("Getting connection", getClass());}
		// If this call throws, the pre-connect listener below is never unregistered and stays
		// registered for the DataSelection.
		ConnectionInterface connection = getCommonConnection(logicalServer, userContext, retrievalPolicy, locale);
		if (debug) {Logger.debug("Killed while connecting = " + _killedWhileConnecting[0], getClass());} 
	    // The listener is unregistered before the flag is read, so a cancel arriving after this
	    // point goes to whatever listener is registered next, not to this one.
	    CancelQuerySupport.unRegisterQueryListener(dataSelection, preConnectListener);
		// A cancel seen during connecting is thrown as a ConnectionFactoryException caused by an
		// ExecutionException with RC_CANCELLEDQUERY, so callers can recognise it as a cancel. A
		// newly obtained closable connection is closed here; a recycled one stays cached.
		if (_killedWhileConnecting[0]) 
		{
			if (debug) {Logger.debug("Cancel before getConnection() completed, detected by " + getClass().getName() + "@" + Integer.toHexString(hashCode()), getClass());}
			if (connection != null && !(connection instanceof UserSessionConnectionDecorator))
			{
				ConnectionResources.close(connection);
			}
			String msg = IQDataServicesResourceBundle.getStringResource(
			        "ConnectionRecycler.getConnection.QueryCancelledWhileConnectingToServer.txt");
			ExecutionException e = new ExecutionException(msg, CancelQuerySupport.RC_CANCELLEDQUERY);
			ConnectionFactoryException cfe = new ConnectionFactoryException(msg);
			cfe.initCause(e);
			throw cfe;
		}

		if (debug)
		{
			Logger.debug("Got connection = " + connection, getClass());
			String type = "Relational";
			// A recycled connection is wrapped in a UserSessionConnectionDecorator, so its type is
			// found on the wrapped component.
			if (connection instanceof UserSessionConnectionDecorator) 
			{
			  ConnectionInterface decoratedConn = ((UserSessionConnectionDecorator)connection).getComponent();
			  Logger.debug("   wrapping connection = " + decoratedConn, getClass());
			  if (decoratedConn instanceof OLAPConnectionResource) type = "OLAP (decorated)";
			} 
			else if (connection instanceof OLAPConnectionResource) 
			{
				type = "OLAP";
			} 
			Logger.debug("Connection is of type: " + type, getClass());		  
		}
		
		return connection;
	}

	private boolean isOLAPServer(LogicalServerInterface logicalServer) throws ServiceException, RemoteException {
		// OLAP servers are recognised by comparing the class identifier with the lower-case form
		// of this identifier; the comparison is exact, so an identifier in upper case does not
		// match.
		String olapServerId = "F3F46472-1E31-11D5-87C2-00C04F38F9F6".toLowerCase();
		boolean isOLAPServer = logicalServer.getClassIdentifier().equals(olapServerId);
		
		return isOLAPServer;
	}
	/**
	 * 
	 * Used to close all connections for this session context
	 * @param sessionContext
	 * @throws IllegalStateException
	 * @throws RemoteException
	 */
	public synchronized void closeConnections(SessionContextInterface sessionContext) 
	throws IllegalStateException, RemoteException
	{
		// Every logical server mapping is visited, and only the entry for this session's user is
		// closed and removed from each.
		Collection serverToUserCol = _connectionMap.values();
        // The session is unregistered from cancel support before its connections are closed.
        CancelQuerySupport.unRegisterSession(sessionContext);
		//iterate through and attempt to close connections.
		//It is OK if there is none to close
		Iterator iter = serverToUserCol.iterator();
		while (iter.hasNext())
		{
			UserToDomainMapping userMapping = (UserToDomainMapping) iter.next();
			UserContextInterface userContext = sessionContext.getUserContext();
			if (userMapping.containsKey(userContext))
			{
				// A decorated entry is a recycled connection: the wrapped connection is closed,
				// and both it and the wrapper are unregistered, since either may have been
				// registered.
				Object connectionObject = userMapping.getConnection(userContext);
				if (connectionObject instanceof UserSessionConnectionDecorator)
				{
					UserSessionConnectionDecorator connection = 
						(UserSessionConnectionDecorator) userMapping.getConnection(userContext);
					ConnectionInterface pfsConnection = connection.getComponent();
					CancelQuerySupport.unRegisterConnection(pfsConnection);
					CancelQuerySupport.unRegisterConnection(connection);
					ConnectionResources.close(pfsConnection);
				} //  else connection WAS a CLOSABLE connection
				else 
				{
					ConnectionInterface connection = userMapping.getConnection(userContext);
					CancelQuerySupport.unRegisterConnection(connection);
					ConnectionResources.close(connection);
				}
				// Removing the user's entry makes the next request for that server and user create
				// a new connection.
				userMapping.remove(userContext);
			}
		}	
	}
	
	/**
	 * Closes, and removes from the session cache, PFS connections.  The
	 * <code>options</code> parameter can be used to close all of the OLAP or
	 * relational connections.  Both types of connections can be closed by
	 * setting the bits or'ed together: 0x1000 selects relational
	 * and 0x2000 selects OLAP connections.
	 * 
	 * @param sessionContext The context associated with the connections.
	 * @param options Specifies which type of connections to close.
	 * @throws IllegalStateException
	 * @throws RemoteException
	 */
	public synchronized void closeResources(SessionContextInterface sessionContext, int options)
	 	throws IllegalStateException, RemoteException
	{
	    /* Reject options with any bit set other than the relational (0x1000)
	     * and OLAP (0x2000) flags.
	     */
	    if ((options & ~0xf000) != 0) 
	    {
	        // The expected mask is shown as 0xf000 (61440) in binary next to the options that were
	        // passed.
	        MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter(
	                "ConnectionRecycler.closeResources.InvalidOptions.fmt.txt",
	                new Object[] { Integer.toBinaryString(61440), 
	                    Integer.toBinaryString(options) });
            IllegalArgumentException e = new IllegalArgumentException(msg.toString());
	        e.initCause(new ExecutionException(msg));
            throw e;
        }
	    // Only entries whose connection is actually closed are removed, so connections of the type
	    // that was not selected stay cached.
	    Collection serverToUserCol = _connectionMap.entrySet();

	    //iterate through and attempt to close connections.
		//It is OK if there is none to close
		Iterator iter = serverToUserCol.iterator();
		while (iter.hasNext())
		{
		    Map.Entry suMapEntry = (Map.Entry) iter.next();
			UserToDomainMapping userMapping = (UserToDomainMapping) suMapEntry.getValue();
			UserContextInterface userContext = sessionContext.getUserContext();
			if (userMapping.containsKey(userContext))
			{
				Object connectionObject = userMapping.getConnection(userContext);
				boolean closedConnection = false;
				if (connectionObject instanceof UserSessionConnectionDecorator)
				{
					UserSessionConnectionDecorator connection = 
						(UserSessionConnectionDecorator) userMapping.getConnection(userContext);
					// The type is taken from the wrapped connection, so that a decorated OLAP
					// connection is matched by the 0x2000 flag.
					closedConnection = closeIfMatchesOptions(connection.getComponent(), options);
					if (closedConnection) CancelQuerySupport.unRegisterConnection(connection);
				} //  else connection WAS a CLOSABLE connection
				else 
				{
					ConnectionInterface connection = userMapping.getConnection(userContext);
					closedConnection = closeIfMatchesOptions(connection, options);
				}
				if (closedConnection)
					userMapping.remove(userContext);
			}
		}	
	}

	/**
	 * Helper method to determine if the connection qualifies as an OLAP or a
	 * non-OLAP connection and closes a connection conditionally depending on
	 * those flags being set in the <code>options</code> parameter.
	 * 
	 * @param connection The connection to close.
	 * @param options flags that indicate what type of connection should be closed.
	 * @return A boolean if the connection that was explicitly closed in this method. 
	 */
	private boolean closeIfMatchesOptions(ConnectionInterface connection, int options)
	{
	    boolean closed = false;
	    // Every connection that is not OLAP counts as relational, so 0x1000 together with 0x2000
	    // (61440) closes every connection.
	    boolean isOLAP = OLAPConnectionInfoUtil.isOLAP(connection);
	    /* For now, if the connection is not an OLAP connection, it is a
	     * relational connection, at least the only two choices.
	     */
	    boolean isTabular = !isOLAP;
	    
	    try 
	    {
		    // Because of the else, a connection is closed at most once, even when both flags are
		    // set.
		    if (((options & 0x1000) != 0) && isTabular)
		    {
		        if (debug) {Logger.debug("Closing relational connection " + connection, getClass());}
		        CancelQuerySupport.unRegisterConnection(connection);
			    ConnectionResources.close(connection);
			    closed = true;
		    }   
		    else if (((options & 0x2000) != 0) && isOLAP)
		    {
		        if (debug) {Logger.debug("Closing OLAP connection " + connection, getClass());}
		        CancelQuerySupport.unRegisterConnection(connection);
			    ConnectionResources.close(connection);
			    closed = true;
		    }
	    }
		catch (SystemException e)
		{
			/*  This is accepted defensive behaviour, which is that we first 
			 *  UnRegister the connection, In the case of an exception when we actually attempt 
			 *  to dispose the connection after it is unreigstered, we do not 
			 *  propagate the error up to the caller, though we do consRuct a warning message to be logged.
			 */
			Logger.warn("Problem closing connection " + connection + ", removing and continuing ", this, e);
			// The connection is reported as closed even though closing failed, so the caller still
			// removes it from the cache and does not use it again.
			closed = true;
		}
	    return closed;
	}
	/**
	 * Returns the cached non-closeable PFS connection for the logical server and user,
	 * creating and caching one if there is none yet.
	 * @param logicalServer
	 * @param userContextInterface
	 * @param locale 
	 * @return the non-closeable connection
	 * @throws IllegalStateException
	 * @throws ServiceException
	 * @throws RemoteException
	 */
	private ConnectionInterface fetchNonCloseablePFSConnection(
			LogicalServerInterface logicalServer,
			UserContextInterface userContextInterface, Locale locale)
			throws IllegalStateException, ServiceException, RemoteException,
			ConnectionFactoryException
	{
		// The cache is keyed by the logical server's entity key and the user's unique id, so each
		// server and user pair has at most one recycled connection.
		ConnectionInterface connection;
		// see if it is already there
		connection = _connectionMap.getConnection(
				logicalServer, userContextInterface);
		if (connection == null)
		{
			connection = fetchPFSConnection(logicalServer,
					userContextInterface, locale);

			// The decorator marks the connection as recycled; closeConnections and closeResources
			// use it to tell recycled connections from closable ones.
			connection = new UserSessionConnectionDecorator(connection);
			// store in ConnectionRecycler
			_connectionMap.addConnection(connection, logicalServer,
					userContextInterface);
		}
		return connection;
	}

	/** Return a new PFS user session connection that is closeable.
	 * @param omrLogicalServer 
	 * 			The OMR LogicalServer for which the connection is to be made.
	 * @param userContextInterface 
	 * 			The user context for which the connection is to be made.
	 * @param locale
	 * 			The locale used to construct the connection.
	 * @return ConnectionInterface
	 * 			The PFS connection made.
	 * @throws ServiceException
	 * @throws ConnectionFactoryException
	 * @throws RemoteException
	 */
	private ConnectionInterface fetchPFSConnection(LogicalServerInterface omrLogicalServer, UserContextInterface userContextInterface, Locale locale) 
	 		throws ServiceException, RemoteException, ConnectionFactoryException	
	{
	    ConnectionInterface connection;
	    // For an OLAP server the raw connection is wrapped together with the locale; a failure
	    // while wrapping becomes a ConnectionFactoryException carrying the localized message.
	    connection = ConnectionResources.getConnection(omrLogicalServer, userContextInterface);
	    if (isOLAPServer(omrLogicalServer))
	    {
	        try
            {
                connection = new OLAPConnectionResource(connection, locale);
            }
            catch (IQueryServicesException e)
            {
                throw new ConnectionFactoryException(e.getLocalizedMessage());
            }
	    }
	    
		return connection;
	}
	
	/**
	 * private method for returning a correct logical server interface
	 * 
	 * @param logicalServer
	 * @param user
	 * @return the logical server as processed by the user's authentication server
	 * @throws ServiceException
	 * @throws RemoteException
	 */
	private LogicalServerInterface getLogicalServerInterfaceUsingAuthServer(
			LogicalServer logicalServer, UserContextInterface user)
			throws ServiceException, RemoteException
	{
		ServerInterface server = user
				.getAuthServer();
		LogicalServerInterface omrLogicalServer = (LogicalServerInterface) server
				.factoryProcess(logicalServer);
		return omrLogicalServer;
	}

	/**
	 * Get the recycler associated with this session.
	 * @param sessionContext the session object that is used to look up the recycler
	 * @return ConnectionRecycler the requested recycler.
	 * @throws RemoteException a problem occurred processing this request.
	 */
	public synchronized static ConnectionRecycler getInstance(SessionContextInterface sessionContext) throws RemoteException
	{
		// The recycler is both the cached value and the session-end listener, so sessionEnd closes
		// this session's connections.
		ConnectionRecycler recycler = (ConnectionRecycler) ConnectionRecycler._sessionCache.get(sessionContext, ConnectionRecycler.SESSION_CACHE_KEY);
		
		if (recycler == null) 
		{
			recycler = new ConnectionRecycler();
			try 
			{
				ConnectionRecycler._sessionCache.put(sessionContext, ConnectionRecycler.SESSION_CACHE_KEY, recycler, recycler);
			}
			catch (SessionContextDependentCacheException e) 
			{
				// A failure to cache the recycler is reported as a RemoteException, and the new
				// recycler is dropped.
				throw new RemoteException("Unable to add ConnectionRecycler object to session cache", e);
			}
		}
		return recycler;
	}

	/** 
	 * Returns the new (and unique) temporary table name, as computed from the prefix
	 * and the current value of the counter.
	 */
	public synchronized String getNewTemporaryTableName() 
	{
		// The counter is incremented before use, so names start at 1; being synchronized, each
		// call on the same recycler gets a distinct name.
		_counter++;
		return _temporaryTableName + _counter;
	}
	
	/**
	 * Inner class that is keyed off user logical 
	 * server objects
	 */
	private class ServerToUserMapping implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Collection of connections per logical server per user
		 */
		private Map map;

		public ServerToUserMapping() {
			this.map = new HashMap();
		}

		public ConnectionInterface getConnection(LogicalServerInterface logicalServer,
				UserContextInterface userContext) throws ServiceException,
				RemoteException {

			ConnectionInterface connection = null;
			String key = logicalServer.getEntityKey();
			if (map.containsKey(key))
			{
				// there is a user mapping, get it...
				UserToDomainMapping userMapping = (UserToDomainMapping) map
						.get(key);

				connection = userMapping.getConnection(userContext);
			}
			return connection;
		}

		public void addConnection(ConnectionInterface connection,
				LogicalServerInterface logicalServer, UserContextInterface userContext)
				throws ServiceException, RemoteException {
			// A new user mapping always replaces any mapping already stored for the server, so
			// connections cached there for other users are dropped without being closed.
			UserToDomainMapping userMapping = new UserToDomainMapping();
			userMapping.addConnection(connection, userContext);
			map.put(logicalServer.getEntityKey(), userMapping);
		}

        public Set entrySet()
        {
            return map.entrySet();
        }
        
		public Collection values() {
			return map.values();
		}
	}

	/**
	 * Inner class that is keyed off user context objects
	 */
	private class UserToDomainMapping implements Serializable {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Collection of connections per user
		 */
		private Map map;

		public UserToDomainMapping() {
			this.map = new HashMap();
		}

		public ConnectionInterface getConnection(UserContextInterface userContext)
				throws RemoteException {
			ConnectionInterface connection = null;
			// Connections are keyed by the user's unique id, not the context object, so different
			// contexts for the same user share an entry.
			String key = userContext.getUniqueId();
			if (map.containsKey(key)) {
				connection = (ConnectionInterface) map.get(key);
			}
			return connection;
		}

		public void addConnection(ConnectionInterface connection,
				UserContextInterface userContext) throws RemoteException {
			map.put(userContext.getUniqueId(), connection);
		}

		public boolean containsKey(UserContextInterface userContext)
				throws RemoteException {
			return map.containsKey(userContext.getUniqueId());
		}

		public ConnectionInterface remove(UserContextInterface userContext)
				throws RemoteException {
			return (ConnectionInterface) map.remove(userContext.getUniqueId());
		}
	}
	

	
	//////////////////////////////////////////
	// Workspace and workspace host methods. 
	//////////////////////////////////////////
	
	/**
	 * Return a PFS connection for the specified LogicalServer and UserContext.
	 * All PFS connection information is stored in the ConnectionRecycler, so the correct 
	 * place to make and provide PFS connections as needed is here. Do not unnecessarily
	 * create the connection.
	 * 
	 * @param logicalServer
	 *            requested logical server. Required.
	 * @param userContext the user context to use for this connection
	 * @param retrievalPolicy
	 *            the RetrievalPolicy indicating
	 *            how this IQuery DS will retrieve data.
	 *            Required.
     * 
     * PFS connections are recycled on a user/server basis.
     * 
	 * @return ConnectionInterface a connection to the logical server, associated with the specified UserContext.
	 * @throws ServiceException
	 * @throws RemoteException
	 * @throws GenericError
	 * @throws ConnectionFactoryException
	 */
	public synchronized ConnectionInterface getWorkspaceConnection(LogicalServer logicalServer,
			UserContextInterface userContext, RetrievalPolicy retrievalPolicy)
			throws ServiceException, RemoteException, GenericError, ConnectionFactoryException 
	{
	    LogicalServerInterface lsi = getLogicalServerInterfaceUsingAuthServer(logicalServer, userContext);
	    // This overload always uses the JVM default locale.
	    ConnectionInterface connection = getCommonConnection(lsi, userContext, retrievalPolicy, Locale.getDefault());
	    return connection;
	}
	
	/**
	 * Return a PFS connection for the specified LogicalServer and UserContext.
	 * All PFS connection information is stored in the ConnectionRecycler, so the correct 
	 * place to make and provide PFS connections as needed is here. Do not unnecessarily
	 * create the connection.
	 * 
	 * @param logicalServer
	 *            requested logical server. Required.
	 * @param userContext the user context to use for this connection
	 * @param retrievalPolicy
	 *            the RetrievalPolicy indicating
	 *            how this IQuery DS will retrieve data.
	 *            Required.
	 * @param locale 
	 *            the locale to use for this connection (can be null)
     * 
     * PFS connections are recycled on a user/server basis.
     * 
	 * @return ConnectionInterface a connection to the logical server, associated with the specified UserContext.
	 * @throws ServiceException
	 * @throws RemoteException
	 * @throws GenericError
	 * @throws ConnectionFactoryException
	 */
	public synchronized ConnectionInterface getWorkspaceConnection(LogicalServer logicalServer,
			UserContextInterface userContext, RetrievalPolicy retrievalPolicy, Locale locale)
			throws ServiceException, RemoteException, GenericError, ConnectionFactoryException 
	{
	    LogicalServerInterface lsi = getLogicalServerInterfaceUsingAuthServer(logicalServer, userContext);
	    ConnectionInterface connection = getCommonConnection(lsi, userContext, retrievalPolicy, locale);
	    return connection;
	}
	
	/**
     * This is the part of getConnection and getWorkspaceConnection that is common code.
	 * @param server 
	 * 			the OMR LogicalServer to get connection to
	 * @param userContext
	 * 			the user context to use for this connection
	 * @param retrievalPolicy
	 * 			RetrievalPolicy indicating how this DataSelection will retrieve data
	 * @param locale
	 * 			the locale to use for this connection (irrelevant if PFS)
     *
	 * @return ConnectionInterface a connection to the logical server, associated with the specified UserContext
	 * @throws ServiceException
	 * @throws RemoteException
	 * @throws ConnectionFactoryException
	 * @throws IllegalArgumentException
	 */
    private ConnectionInterface getCommonConnection(LogicalServerInterface server, 
    		UserContextInterface userContext, 
    		RetrievalPolicy retrievalPolicy,
    		Locale locale) throws ServiceException, RemoteException, ConnectionFactoryException
    {
        // A null policy is rejected before any connection is made.
        if (retrievalPolicy == null)
        {
            MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter(
                    "ConnectionRecycler.getConnection.NoRetrievalPolicy.txt");
            IllegalArgumentException e = new IllegalArgumentException(msg.toString());
            e.initCause(new ExecutionException(msg));
            throw e;
        }
        
        ConnectionInterface connection;
    	// Only lifetimes 0 and 1 are allowed; any other value is rejected with an
    	// IllegalArgumentException.
    	int connectionLifetime = retrievalPolicy.getConnectionConfiguration().getConnectionLifetime();
    	// 0: a new closable connection; 1: the recycled non-closeable connection
    	if (connectionLifetime == 0) 
    	{
    		connection = fetchPFSConnection(server, userContext, locale);
    	}
    	else if (connectionLifetime == 1) 
    	{
    		connection = fetchNonCloseablePFSConnection(server, userContext, locale);
    	}
		else
		{
            MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter(
                    "ConnectionRecycler.getConnection.IllegalArgument.txt");
            IllegalArgumentException e = new IllegalArgumentException(msg.toString());
            e.initCause(new ExecutionException(msg));
            throw e;
		}
    	return connection;
    }
    
	/**
	 * Called when the session ends; closes every relational and OLAP connection this recycler
	 * holds for the session's user.
	 */
	public void sessionEnd(SessionContextInterface session)
	{
		
		if (Logger.isDebugEnabled(this))
		{
			Logger.debug("In SessionContextEndListener sessionEnd", this);
		}
		
		try {
		    // close all relational and OLAP resources
		    this.closeResources(session, 61440);
		} catch (RemoteException e){
			// A RemoteException is logged and not rethrown, so ending the session goes on even
			// when closing fails.
			Logger.error(
                    "Unable to close connectoin on session end event", 
                    this, e 
                    );
			if (debug) 
			{
				Logger.debug(">> " + _connectionMap.toString(), this);
			}
		}
	}
}
