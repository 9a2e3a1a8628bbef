/*
 * Enforces table- and column-level data security by asking a remote table-info service whether the
 * current session may read a table, which of its columns it may see and what row filter applies.
 * The service is reached through an event broker found by service discovery. The protected
 * isDataAccessible and getDataFilter methods first check the table's HonorTableSecurity extension,
 * then look in per-session static caches, and call getTableInfo only on a miss. getTableInfo runs
 * doInit to obtain credentials, the broker and, when entity-key access is on, a remote session
 * entity key, then sends one synchronous request. Its finally block always tears down the remote
 * session, the cached broker entry and the entity key, so each request sets them up again.
 */
package com.ralnoro.iquery.metadata.business.impl.security.ses;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface;
import com.ralnoro.iquery.metadata.business.impl.security.AbstractSecurityImpl;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCache;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCacheException;
import com.ralnoro.iquery.metadata.physical.OMAResource;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.Extension;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.InitializationException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.deployment.MetadataSourceInterface;
import com.ralnoro.services.deployment.ServiceLoader;
import com.ralnoro.services.discovery.DiscoveryService;
import com.ralnoro.services.discovery.DiscoveryServiceInterface;
import com.ralnoro.services.discovery.ServiceNotAvailableException;
import com.ralnoro.services.discovery.ServiceTemplate;
import com.ralnoro.services.events.EventFactory;
import com.ralnoro.services.events.EventInterface;
import com.ralnoro.services.events.broker.EventBrokerServiceInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.rmi.dgc.VMID;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Per-session security decisions come from a remote service; the class keeps connection state in
 * instance fields and shares answers across instances through static maps.
 */
public final class SolutionsSecurityImpl extends AbstractSecurityImpl implements DataSecurityInterface
{
    //Actions that can be passed to getTableInfo method
    public static final int TABLEINFO_ACTION_GET_IS_AUTHORIZED = 1;
    /**
     * The action values are bit flags, so callers combine them with a bitwise OR;
     * newTableInfoServiceRequest tests each bit separately.
     */
    public static final int TABLEINFO_ACTION_GET_FILTER = 2;
    public static final int TABLEINFO_ACTION_GET_COLUMNS = 4;
    /**
     * UNLOCK_SESSION is left out of GET_ALL, so GET_ALL equals 1|2|4 = 7 and asks for
     * authorization, filter and columns without an unlock.
     */
    public static final int TABLEINFO_ACTION_UNLOCK_SESSION = 8;

    //Indicates all actions for getTableInfo
    public static final int TABLEINFO_ACTION_GET_ALL = TABLEINFO_ACTION_GET_IS_AUTHORIZED|
                                                       TABLEINFO_ACTION_GET_FILTER|
                                                       TABLEINFO_ACTION_GET_COLUMNS;
    

    /** whether the remote session entity key is used instead of user name and password */
    private boolean _useSessionContextEntityKey = true;

    /** static cache key for the event broker service */
    static final String CACHED_EVENT_BROKER_LOOKUP_KEY =
        (SolutionsSecurityImpl.eventBrokerServiceInterfaceClass==null?SolutionsSecurityImpl.eventBrokerServiceInterfaceClass = loadClass("com.ralnoro.services.events.broker.EventBrokerServiceInterface"):SolutionsSecurityImpl.eventBrokerServiceInterfaceClass).getName();


    /**
     * Set by doInit from the per-session cache or a fresh discovery lookup.
     * removeCachedSecurityBroker only drops the cache entry, so this field keeps the broker and
     * later doInit calls skip the lookup.
     */
    private EventBrokerServiceInterface _eventBroker;
    /**
     * Obtained in doInit only when entity-key access is enabled; cleared by
     * cleanupSessionEntityKey after every getTableInfo, so each request fetches a fresh key.
     */
    private String _sessionEntityKey;
    /**
     * Built alongside the entity key as "SolutionsSecurityImpl - " + userid + "@" + domain and
     * sent with it; cleanupSessionEntityKey leaves it in place.
     */
    private String _sessionLockID;
    /**
     * The five credential fields are filled together in doInit the first time _userid is null;
     * nothing shown resets them, so later requests reuse them.
     */
    private String _userid;
    private String _password;
    private String _domain;
    private String _host;
    private String _port;
    /**
     * Passed to the discovery lookup that builds the event broker; the constructor rejects null.
     */
    private String _foundationRepository;



    //Keep track of the following for clean up of remote sessions after getTableInfo is called
    private SolutionsRemoteContext _remoteSessionAndUserContext = null;
    /**
     * Non-null only when this instance created the remote context, not when it reused one found in
     * the cache. cleanupRemoteSession treats this as the ownership marker deciding who closes the
     * context.
     */
    private String _remoteSessionAndUserContextCacheKey = null;

    /** cached objects stored with the given session context as a key */
    private static final SessionContextDependentCache _cachedSessionObjects = SessionContextDependentCache.getNewInstance();

    /** stores the authorized columns for a given context */
    private static Map _contextsToAuthorizedColumns = Collections.synchronizedMap(new HashMap());

    /** stores the table filters for a given context */
    private static Map _contextsToTableFilters = Collections.synchronizedMap(new HashMap());

    /** stores the access authorization booleans for a given context */
    private static Map _contextsToTableAuthorizations = Collections.synchronizedMap(new HashMap());





    /** create new security imlementation with the given context */
    public SolutionsSecurityImpl(SessionContextInterface sessionContext, String foundationRepository) throws MetadataException
    {
        // The repository is checked after the super call because Java requires super to come
        // first; a null value fails construction immediately rather than at the first broker
        // lookup.
        super(sessionContext);
        _foundationRepository = foundationRepository;
        if (foundationRepository==null)
        {
            // The message key refers to the event broker because the repository is required later
            // to locate that broker.
            MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.ErrorCannotGetEventBrokerServiceNoFoundation.txt");
            Logger.error(msg.toString(), this);
            throw new MetadataException(msg);
        }
    }

    /**
     * Runs the same three cleanups as getTableInfo's finally block, so state left by an
     * interrupted flow is released when the object is collected.
     */
    protected void finalize() throws Throwable
    {
        // Must precede clearing the entity key, as in the other cleanup sequences, so an owned
        // remote context is removed from the cache and closed first.
        cleanupRemoteSession();
        removeCachedSecurityBroker(getSessionContext());
        cleanupSessionEntityKey();

        super.finalize();
    }

    /** init the cached event broker */
    /*package*/ synchronized EventBrokerServiceInterface doInit(SessionContextInterface sessionContext) throws MetadataException
    {
        //Use session context entityKey access when discovering remoteSession column filtering
		boolean useEntityKey = isSessionContextEntityKeyAccessEnabled();

        //First, retrieve a JLAN DiscoveryServiceInterface for the local JVM.
        DiscoveryServiceInterface disc = DiscoveryService.defaultInstance();
        // The user context supplies both the login credentials and the argument for a new remote
        // context in newRemoteEntityKey.
        UserContextInterface userContext;
        try
        {
            // A RemoteException here means the session context is remote and unreachable; it is
            // wrapped so callers only see MetadataException.
            userContext = sessionContext.getUserContext();

            if (debugEnabled()) debug("found user context="+userContext);
        }
        catch (java.rmi.RemoteException e)
        {
            MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.ErrorGettingUserContext.txt");
            Logger.error(msg.toString(), this, e);
            throw new MetadataException(msg, e);
        }

        // Credentials are loaded only once per instance; a null _userid is the marker that they
        // have not been read yet.
        if (_userid == null)
        {
            //get remote login credentials
            String[] loginInformation = getLoginInformation(userContext);
            // The array is expected to hold userid, password, domain, host and port at indexes 0
            // to 4, in that order.
            if (debugEnabled())
            {
                //never log the password
                String[] loggedLoginInformation = loginInformation.clone();
                // The clone is masked for logging only; the original array still holds the real
                // password for the assignments below.
                if (loggedLoginInformation.length > 1) loggedLoginInformation[1] = "****";
                debug("Found user login="+Arrays.asList(loggedLoginInformation));
            }
            _userid = loginInformation[0];
            _password = loginInformation[1];
            _domain = loginInformation[2];
            _host = loginInformation[3];
            _port = loginInformation[4];
            if (debugEnabled()) debug("From User Login> userid: "+_userid+" pass: ****, domain: "+_domain+", host:"+_host+", port:"+_port);

            // All five values are required: host and port locate the metadata server, and userid,
            // password and domain are used for both the broker login and the remote context.
            if (_host==null || _port==null ||
                _userid==null || _password==null ||
                _domain==null)
            {
                MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.ErrorGettingSessionContextLogin.txt");
                Logger.error(msg.toString(), this);
                throw new MetadataException(msg);
            }
        }


        // The broker is searched in three places in turn: the instance field, the per-session
        // cache, and finally a new discovery lookup.
        if (_eventBroker == null)
        {
            // The per-session cache lets other instances bound to the same session context reuse a
            // broker without a new discovery lookup.
            _eventBroker = getCachedEventBroker(sessionContext);
            if (_eventBroker == null)
            {
                try
                {
                    if (debugEnabled()) debug("Getting Event Broker> host="+_host+", port="+_port+", user="+_userid+", pwd=****, domain="+_domain+", repos="+_foundationRepository);
                    // Any Throwable from discovery or login is wrapped in a MetadataException that
                    // carries the host, port, userid and repository for diagnosis.
                    _eventBroker = newEventBroker(disc, _userid, _password, _domain, _host, _port, _foundationRepository);
                }
                catch (Throwable e)
                {
                    MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.ErrorCannotGetEventBrokerServiceLoginFailed.txt", new Object[]{_host, _port, _userid, _foundationRepository});
                    Logger.error(msg.toString(), this, e);
                    throw new MetadataException(msg, e);
                }
                // Discovery can return null without throwing; that case is reported with the same
                // login-failed message.
                if (_eventBroker==null)
                {
                    MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.ErrorCannotGetEventBrokerServiceLoginFailed.txt", new Object[]{_host, _port, _userid, _foundationRepository});
                    Logger.error(msg.toString(), this);
                    throw new MetadataException(msg);
                }
                // Cached under CACHED_EVENT_BROKER_LOOKUP_KEY for this session context;
                // getTableInfo removes the entry again in its finally block.
                putCachedEventBroker(sessionContext, _eventBroker);
                if (debugEnabled())
                {
                    debug("broker=" + _eventBroker);
                    debug("disc (after broker): " + disc);
                }
            }
        }

        //get and keep this for future use
        if (useEntityKey)
        {
            // The key is kept in the field so newTableInfoServiceRequest, called next by
            // getTableInfo, can put it in the request.
            if (_sessionEntityKey == null)
            {
                _sessionEntityKey = null;
                try
                {
                    // newRemoteEntityKey may reuse a remote context already cached for the same
                    // domain and user, or create and cache a new one.
                    _sessionEntityKey = newRemoteEntityKey(disc, _userid, _password, _domain, userContext);
                    //Build a string ID for any locked sessions
                    _sessionLockID = new StringBuffer().append("SolutionsSecurityImpl - ").append(_userid).append("@").append(_domain).toString();
                }
                catch (Exception e)
                {
                    // If the key cannot be obtained, any remote context this instance created is
                    // released before the error is thrown.
                    cleanupRemoteSession(); 
                    MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.ErrorGettingRemoteEntityKey.txt", new Object[]{_userid, _domain});
                    Logger.error(msg.toString(), this, e);
                    throw new MetadataException(msg, e);
                }
                if (debugEnabled())
                {
                    debug("entity=" + _sessionEntityKey + ", lockid=" + _sessionLockID);
                    debug("disc (after entity): " + disc);
                }
            }
        }

        // The returned broker is the one getTableInfo uses to send its synchronous event.
        return _eventBroker;
    }

    /** determine whether data are accessible or not */
    protected boolean isDataAccessible(DataSourceTable dataSourceTable) throws MetadataException
    {
        // When the table does not opt in to security, access is granted without contacting the
        // remote service.
        final boolean isHonorTableSecurityEnabled = isHonorTableSecurityEnabled(dataSourceTable);
        if (!isHonorTableSecurityEnabled)
        {
            return true;
        }

        final SessionContextInterface sessionContext = getSessionContext();
        //Check if pre-existing auth boolean exists
        Boolean isAuthorized = (Boolean)getCachedObject(sessionContext, dataSourceTable, _contextsToTableAuthorizations);
		// A cache miss costs one remote round trip that asks only for authorization; the Boolean
		// is then cached for this session entity key and table name.
		if (isAuthorized == null)
		{        
			TableInfoServiceResponse infoResponse = getTableInfo(dataSourceTable, TABLEINFO_ACTION_GET_IS_AUTHORIZED, sessionContext);
			boolean tableAuthorized = infoResponse.isAuthorized();
			// Wrapping the result in a non-null Boolean lets a cached false be told apart from a
			// miss, which would otherwise trigger a new request every time.
			isAuthorized = new Boolean(tableAuthorized);
			//cache
			putCachedObject(sessionContext, dataSourceTable, _contextsToTableAuthorizations, isAuthorized);
		}        
        return isAuthorized.booleanValue();
    }

    /** determine whether data are accessible or not */
    protected boolean isDataAccessible(QualifiedColumn qualifiedColumn) throws com.ralnoro.iquery.metadata.MetadataException
    {
        final SessionContextInterface sessionContext = getSessionContext();
        // The three names are read up front because one of them, chosen in priority order below,
        // is matched against the authorized column list.
        final String dbmsName = qualifiedColumn.getDbmsName();
        final String sasName = qualifiedColumn.getSasName();
        final String label = qualifiedColumn.getLabel();
        if (debugEnabled()) debug("called isDataAccessible for "+qualifiedColumn.getIdentityString()+" dbmsName=["+dbmsName+"] sasName=["+sasName+"] label=["+label+"]");

        DataSourceTable dataSourceTable = qualifiedColumn.getDataSource();
        // As with the table check, a table without HonorTableSecurity makes every column
        // accessible.
        final boolean isHonorTableSecurityEnabled = isHonorTableSecurityEnabled(dataSourceTable);
        if (!isHonorTableSecurityEnabled)
        {
            return true;
        }
        //Use as columnName when filter checking
        String columnName = null;
        // Priority is dbmsName, then sasName, then label; a blank or whitespace-only name counts
        // as absent. For example, dbmsName "  " and sasName "AGE" give columnName "AGE".
        if (dbmsName!=null && dbmsName.trim().length()!=0) 
        {
            columnName = dbmsName;
            if (debugEnabled()) debug("using dbmsName=["+dbmsName+"]");
        }
        else if (sasName!=null && sasName.trim().length()!=0)
        {
            columnName = sasName;
            if (debugEnabled()) debug("using sasName=["+sasName+"]");
        }
        else if (label!=null && label.trim().length()!=0)
        {
            columnName = label; 
            if (debugEnabled()) debug("using label=["+label+"]");
        }
        else 
        {
            // A column with no usable name cannot be matched, so it is denied.
            return false;
        }

        //Make sure we have access to the table first
        if (!isDataAccessible(dataSourceTable))
        {
            return false;
        }

        //Checked that we have table access; Now check for column access
        //  Check for pre-existing columns list; if it exists for the sessionContext/table, then its done and cached
        List authorizedColumns = (List)getCachedObject(sessionContext, dataSourceTable, _contextsToAuthorizedColumns);

		// A miss sends a separate request for the columns only, independent of the earlier
		// authorization request.
		if (authorizedColumns == null)
		{
			//Column list wasn't cached so load and cache it            
			TableInfoServiceResponse infoResponse = getTableInfo(dataSourceTable, TABLEINFO_ACTION_GET_COLUMNS, sessionContext);
			// Only the column names are kept; the list is cached and then read by later calls for
			// the same session and table.
			authorizedColumns = ListUtils.newCOWList();
			List columns = infoResponse.getColumns();
			for (int i=0; i<columns.size(); ++i)
			{
				final ColumnTO column = (ColumnTO)columns.get(i);
				final String authorizedColumn = column.getName();
				authorizedColumns.add(authorizedColumn);                

			}
			//cache the column list
			putCachedObject(sessionContext, dataSourceTable, _contextsToAuthorizedColumns, authorizedColumns);
		}

        //Return whether the authorized column list contains the column name
        if (authorizedColumns==null || authorizedColumns.size()==0) return false;
        return authorizedColumns.contains(columnName);
    }

    /** returns the data filter of the data being accessed in the given table */
    protected String getDataFilter(DataSourceTable dataSourceTable) throws MetadataException
    {
        // When security is off the filter is the empty string, meaning no row restriction.
        final boolean isHonorTableSecurityEnabled = isHonorTableSecurityEnabled(dataSourceTable);
        if (!isHonorTableSecurityEnabled)
        {
            return "";
        }

        final SessionContextInterface sessionContext = getSessionContext();

        //Check cache first
        String filterText = (String)getCachedObject(sessionContext, dataSourceTable, _contextsToTableFilters);
		// A miss sends one request that asks only for the filter.
		if (filterText == null)
		{
			//The filter wasn't cached so load and cache it
	        TableInfoServiceResponse infoResponse = getTableInfo(dataSourceTable, TABLEINFO_ACTION_GET_FILTER, sessionContext);
			filterText = infoResponse.getFilter();
			// Normalising a missing filter to "" keeps a non-null value in the cache, so an
			// unfiltered table is not fetched again on every call.
			if (filterText == null) filterText = "";
			putCachedObject(sessionContext, dataSourceTable, _contextsToTableFilters, filterText);            
		}

        return filterText;
    }

    /**
     * Returns true only for tables backed by a metadata resource whose object is a Root with a
     * matching extension; every other table type yields false.
     */
    public boolean isHonorTableSecurityEnabled(DataSourceTable dataSourceTable) throws MetadataException 
    {
        //Should we use security?
        boolean ret = false;

        Table table = dataSourceTable.getTable();
        if (table instanceof OMAResource)
        {
            OMAResource omaResource = (OMAResource)table;
            CMetadata cMetadata = omaResource.getOMAObject();
            if (cMetadata instanceof Root)
            {
                Root root = (Root)cMetadata;
                try
                {
                    // Remote or metadata failures while reading extensions are wrapped in a
                    // MetadataException naming the table and its model ID.
                    ret = isHonorTableSecurityEnabled(root);
                }
                catch (Throwable e)
                {
                    MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.ErrorGettingTableInfo.txt", new Object[]{dataSourceTable, dataSourceTable.getIntraModelID()});
                    Logger.error(msg.toString(),this);
                    throw new MetadataException(msg, e);
                }
            }
        }

        return ret;
    }
    
    /**
     * Scans the extensions for the first one named "HonorTableSecurity" or "Honor Table Security",
     * case-insensitively, and derives the flag from its value.
     */
    private boolean isHonorTableSecurityEnabled(Root rootObject) throws RemoteException, MdException
    {
        boolean ret = false;
        // The null and size check covers objects without extensions, which leave the result at
        // false.
        List extns = ListUtils.newList(rootObject.getExtensions(true));
        if (extns!=null && extns.size()>0)
        {
            boolean found = false;
            Iterator iter = extns.iterator();
            // The loop stops at the first matching extension, so any later duplicate is ignored.
            while (iter.hasNext() && !found)
            {
                Extension extension = (Extension)iter.next();
                String name = extension.getName();
                if (name.equalsIgnoreCase("HonorTableSecurity") || name.equalsIgnoreCase("Honor Table Security"))
                {   
                    found = true;
                    String value = extension.getValue();
                    // A null value counts as "not enabled" and is logged at info level; setting
                    // found to true before the continue ends the loop.
                    if (value == null)
                    {                
                        ret = false;
                        
                        MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.InfoHonorTableSecurityValueEmpty.txt", new Object[]{value, name, rootObject.getName()});
                        Logger.info(msg.toString(), this);
                        
                        continue;
                    }
                    // The value is trimmed and compared without case: " y " enables security,
                    // while "N" or "" disables it quietly.
                    value = value.trim();
                    if (value.equalsIgnoreCase("Y"))
                    {
                        ret = true;
                        if (Logger.isDebugEnabled(this)) Logger.debug("Found value '"+value+"' for HonorTableSecurity extension '"+name+"' on OMR object '"+rootObject.getName()+"'.", this);
                    }
                    else
                    {
                        ret = false;
                        // Any other non-empty value, such as "yes", also disables security but
                        // logs a warning, because only "Y" is accepted.
                        if (value.length()>0 && !value.equalsIgnoreCase("N"))
                        {
                            MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.WarnHonorTableSecurityValueInvalid.txt", new Object[]{value, name, rootObject.getName()});
                            Logger.warn(msg.toString(), this);
                        }
                        else
                        {
                            if (Logger.isDebugEnabled(this)) Logger.debug("Found value '"+value+"' for HonorTableSecurity extension '"+name+"' on OMR object '"+rootObject.getName()+"'.", this);
                        }
                    }
                }
            }
        }
        if (Logger.isDebugEnabled(this)) Logger.debug("HonorTableSecurity for OMR object '"+rootObject.getName()+"' is "+ret+".", this);
        return ret;
    }    


    /** gets the table info via the event broker */
    public TableInfoServiceResponse getTableInfo(DataSourceTable dsTable, int action, SessionContextInterface sessionContext) throws MetadataException
    {
        // A null session context is rejected before doInit, which would otherwise fail when
        // reading the user context.
        if (sessionContext == null)
        {
            MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.ErrorSessionContextInvalid.txt");
            Logger.error(msg.toString(), this);
            throw new MetadataException(msg);
        }

        String respString = null;

        try
        {
            // doInit sits inside the try so the finally block cleans up a partly initialised
            // remote session even when login fails.
            EventBrokerServiceInterface eventBroker = doInit(sessionContext);

            //send a Get Table Info Request via the Event Broker
            TableInfoServiceRequest infoRequest = newTableInfoServiceRequest(sessionContext, dsTable, action);
            if (debugEnabled()) debug("request="+infoRequest.toString());
            // The request's text becomes the event body; the serialized event is what the broker
            // receives.
            EventInterface event = newSASSolutionsServiceRequestedEvent();
            event.setBody(infoRequest.toString());

            //Send as synchronous event
            try
            {
                // sendSyncEvent blocks until the reply text arrives; every failure is wrapped with
                // the table and its model ID.
                respString = eventBroker.sendSyncEvent((String)event.serialize(0));
            }
            catch (Throwable e)
            {
                MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.ErrorTalkingToHostTable.txt", new Object[]{dsTable, dsTable.getIntraModelID()});
                Logger.error(msg.toString(), this, e);
                throw new MetadataException(msg, e);
            }
        }
        finally
        {
        
            //Always clean up the remote session, cached broker and entity key after the request
            if (debugEnabled()) debug("getTableInfo() finally block - Removing remote session from cache, destroy user and session context and cleanup session entity key.");
			// Cleanup order matters: the remote context is closed and uncached while the cache key
			// is still known, then the broker cache entry and the entity key are dropped. The next
			// call therefore builds a new remote session.
			cleanupRemoteSession();
			removeCachedSecurityBroker(sessionContext);
            cleanupSessionEntityKey();
        }

        if (debugEnabled()) debug("response="+respString);

        // Parsing happens after cleanup, so a bad reply never leaves a remote session open.
        TableInfoServiceResponse infoResponse = newTableInfoServiceResponse(respString);
        if (infoResponse==null)
        {
            MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.ErrorGettingTableInfo.txt", new Object[]{dsTable, dsTable.getIntraModelID()});
            Logger.error(msg.toString(), this);
            throw new MetadataException(msg);
        }

        // An error reported inside a well-formed reply is turned into a MetadataException that
        // carries the service's error text.
        if (infoResponse.isInError())
        {
            MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.ErrorFromSESGettingTableInfo.txt", new Object[]{dsTable, dsTable.getIntraModelID(), infoResponse.getError()});
            Logger.error(msg.toString(), this);
            throw new MetadataException(msg);
        }

        return infoResponse;

    }

    /** creates a new table info service request */
    /*package*/ synchronized TableInfoServiceRequest newTableInfoServiceRequest(SessionContextInterface sessionContext, DataSourceTable dsTable, int action) throws MetadataException
    {
        //Use session context entityKey access when discovering remoteSession column filtering
		boolean useEntityKey = isSessionContextEntityKeyAccessEnabled();            

        // Each set bit adds one code, unlock first. Action 7 (GET_ALL) gives [0, 1, 2]; action 9
        // (UNLOCK_SESSION | GET_IS_AUTHORIZED) gives [99, 0].
        java.util.List actions = ListUtils.newCOWList(); 

        //Check what action we're doing; map to the request's action codes
        if ((action & TABLEINFO_ACTION_UNLOCK_SESSION) > 0)
        {
            actions.add(new Integer(99));
        }
        if ((action & TABLEINFO_ACTION_GET_IS_AUTHORIZED) > 0)
        {
            actions.add(new Integer(0));
        }
        if ((action & TABLEINFO_ACTION_GET_FILTER) > 0)
        {
            actions.add(new Integer(1));
        }
        if ((action & TABLEINFO_ACTION_GET_COLUMNS) > 0)
        {
            actions.add(new Integer(2));
        }

        // The fully qualified table name is also the key the local caches use through
        // getTableName.
        String tableNameString = getFullyQualifiedTableName(dsTable);
        String tableRespository = getRepositoryName(sessionContext, dsTable);
		TableInfoServiceRequest request = newTableInfoServiceRequest(tableRespository, tableNameString, actions);

	    //Set information used to open remote session
		if (useEntityKey)
		{
			// In entity-key mode no password goes into the request; the key and lock ID identify
			// the remote session instead.
			request.setSessionContext(_sessionEntityKey);
            request.setSessionLockID(_sessionLockID);
		}
		else
		{
			// Without an entity key the remote side gets the stored credentials and opens its own
			// session.
			request.setUserid(_userid);
			request.setPassword(_password);
			request.setDomain(_domain);
		}

        return request;
    }

    /** creates a new table info service request */
    /*package*/ TableInfoServiceRequest newTableInfoServiceRequest(String repository, String table, List actions)
    {
        // This overload only fills in repository, table name and action list; authentication
        // fields are added by the caller.
        TableInfoServiceRequest request = new TableInfoServiceRequest();

        //set the repository to search for an get the table from
        request.setRepository(repository);

        //set the table name
        request.setTableName(table);

        //set the actions to do
        request.setActions(actions);

        return request;
    }

    // JLAN events -------------------------------------------------------------------------------

    EventInterface newSASSolutionsServiceRequestedEvent()
    {
        // Each event gets a fresh VMID as its identity, so concurrent requests from different
        // instances can be told apart.
        EventFactory eventFactory = new EventFactory();
        EventInterface event = eventFactory.newEvent("SAS.Solutions.Service.Requested");
        event.setIdentity(new VMID().toString());
        // The event carries fixed literal credentials; the credentials that count are in the
        // request body set earlier.
        event.setCredentials("name","password","domain");
        event.setPriority(10);
        // The sender is set to this class name, and the response type asks the broker for a result
        // reply.
        event.setFrom(getClass().getName());
        event.setResponseType("result");
        return event;
    }

    // JLAN Discovery Service utilities -------------------------------------------------------------------------------

	private MetadataSourceInterface getMetadataSource_v913sp1(String host, String port, String userid, String password, String repository) throws InitializationException
	{
		// Differs from the other lookup only in its deployment group names; newEventBroker uses
		// the other one.
		return getMetadataSource("Remote Services", "BIP Remote Services OMR", "BIP Stored Process Service", "Event", host, port, userid, password, repository);
	}

	private MetadataSourceInterface getMetadataSource_v920(String host, String port, String userid, String password, String repository) throws InitializationException
	{
		// These are the deployment groups newEventBroker passes to getMetadataSource.
		return getMetadataSource("Remote Services", "Core", "Stored Process", "Event", host, port, userid, password, repository);
	}    

	private MetadataSourceInterface getMetadataSource(String softwareComponent, String deploymentGroup1,  String deploymentGroup2,  String deploymentGroup3, String host, String port, String userid, String password, String repository) throws InitializationException
	{
		if (debugEnabled()) debug("Building Lookup for Metadata Source> host="+host+", port="+port+", user="+userid+", pwd=****, repos="+repository);
		// Every argument becomes a named property that ServiceLoader reads to find the metadata
		// server and its remote service deployments.
		Properties props = new Properties();
		props.setProperty("software_component",softwareComponent);
		props.setProperty("deployment_group_1",deploymentGroup1);
		props.setProperty("deployment_group_2",deploymentGroup2);
		props.setProperty("deployment_group_3",deploymentGroup3);
		props.setProperty("omr_host",host);
		props.setProperty("omr_port",port);
		props.setProperty("omr_user",userid);
		props.setProperty("omr_password",password);
		props.setProperty("omr_repository",repository);
		if (debugEnabled())
		{
			//never log the password
			Properties loggedProps = (Properties)props.clone();
			loggedProps.setProperty("omr_password","****");
			debug("Using props="+loggedProps);
		}
		MetadataSourceInterface source = ServiceLoader.newMetadataSource(props);
		if (debugEnabled()) debug("Metadata Source Lookup built="+source);
		return source;
	}


    /** creates a new table info service response */
    /*package*/ TableInfoServiceResponse newTableInfoServiceResponse(String eventReplyText) throws MetadataException
    {
        if (debugEnabled()) debug("EventReply=["+eventReplyText+"]");

        String bodyText = null;
        // The search needs a trailing space after the opening tag name, so only a start tag with
        // attributes matches. Text before the start tag and after the first closing tag is
        // dropped: "x<TableInfoServiceResponse a='1'>..</TableInfoServiceResponse>y" keeps only
        // the element.
        int start = eventReplyText.indexOf("<TableInfoServiceResponse ");
        if (start != -1)
        {
            // The closing tag is searched from the start position so an earlier stray closing tag
            // cannot cut the body short.
            int end = eventReplyText.indexOf("</TableInfoServiceResponse>", start);
            if (end != -1) {
                bodyText = eventReplyText.substring(start, end+"</TableInfoServiceResponse>".length());
            }
        }

        // A reply with no complete element is logged in full and rejected; a response object is
        // never built from partial text.
        if (bodyText == null)
        {
            MessageFormatter msg = new ArrayMessageFormatter(2, new Object[]{getMessageFormatter("SolutionsSecurityImpl.ErrorCannotParseResponse.txt"), eventReplyText});
            Logger.error(msg.toString() + "\n" + eventReplyText, this);
            throw new MetadataException(msg);
        }

        // Parsing the extracted element into its authorization, filter, columns and error values
        // is left to the response class.
        TableInfoServiceResponse infoResponse = new TableInfoServiceResponse(bodyText);
        return infoResponse;
    }    

    /** enables use of entity key from session context as opposed to username/pwd;
    & default is true    
    */
    public void enableSessionContextEntityKeyAccess(boolean enable)
    {    
        // The flag is read at the start of doInit and of newTableInfoServiceRequest, so a change
        // affects the next request.
        _useSessionContextEntityKey = enable;

        // Switching to credential mode releases the current remote session, broker cache entry and
        // entity key, since they are no longer needed.
        if (!_useSessionContextEntityKey)
        {
            cleanupRemoteSession();        
            removeCachedSecurityBroker(getSessionContext());
            cleanupSessionEntityKey();
        }
    }

    /** 
    returns whether use of entity key from session context as opposed to username/pwd is enabled
    */
    public boolean isSessionContextEntityKeyAccessEnabled()
    {
        return _useSessionContextEntityKey;
    }    

    /** makes a new event broker from disc lookup */
    /*package*/ EventBrokerServiceInterface newEventBroker(DiscoveryServiceInterface disc, String userid, String password, String domain, String host, String port, String repository) throws InitializationException, ServiceNotAvailableException, RemoteException, ServiceException
    {
        EventBrokerServiceInterface eventBroker = null;
        // Building the metadata source and registering its remote discovery services must come
        // before the broker search, because findEventBrokerService only queries the discovery
        // service passed in.
        MetadataSourceInterface source = getMetadataSource_v920(host, port, userid, password, repository);

        ServiceLoader.lookupRemoteDiscoveryServices(source, disc);

        if (debugEnabled())
        {
            debug("discovery service (after lookup remote services): " + disc);
            debug("Getting Event Broker> host="+host+", port="+port+", user="+userid+", pwd=****, repos="+repository);
        }
        //find the Event Broker
        eventBroker = findEventBrokerService(disc);
        if (debugEnabled()) debug("Broker found="+eventBroker);
        return eventBroker;
    }

    /** makes an entity key from disc lookup */
    /*package*/ String newRemoteEntityKey(DiscoveryServiceInterface disc, String userid, String password, String domain, UserContextInterface userContext) throws ServiceException, RemoteException
    {
        // The remote context is cached against this instance's session context, not against the
        // user context passed in.
        SessionContextInterface sessionContext = getSessionContext();

        if (debugEnabled())
        {                   
            debug("1.newRemoteEntityKey() - " + _remoteSessionAndUserContext);
        }
        
        // A context already held by this instance is reused; otherwise the cache is checked under
        // a key built from the class name, domain and userid.
        if(_remoteSessionAndUserContext == null)
        {               
            // For userid "u1" and domain "d1" the key is
            // "com.ralnoro.iquery.metadata.business.impl.security.ses.SolutionsRemoteContext-d1/u1",
            // so a domain and user pair shares one context per session.
            String remoteSessionAndUserContextCacheKey = new StringBuffer().append((solutionsRemoteContextClass==null?solutionsRemoteContextClass = loadClass("com.ralnoro.iquery.metadata.business.impl.security.ses.SolutionsRemoteContext"):solutionsRemoteContextClass).getName())
                                .append("-").append(domain).append("/").append(userid).toString();
            _remoteSessionAndUserContext = getCachedSessionAndUserContext(sessionContext, remoteSessionAndUserContextCacheKey);
            
            if (debugEnabled())
            {                   
                debug("2.newRemoteEntityKey() - " + _remoteSessionAndUserContext);
            }
            
            // Only when nothing is cached does this instance create the context, and recording the
            // cache key marks it as the owner that will close it.
            if (_remoteSessionAndUserContext == null)
            {
                _remoteSessionAndUserContextCacheKey = remoteSessionAndUserContextCacheKey;
                _remoteSessionAndUserContext = new SolutionsRemoteContext(disc, userContext);
                if (debugEnabled())
                {                   
                    debug("3.newRemoteEntityKey() - " + _remoteSessionAndUserContext);
                }
                
                // Caching registers a session-end listener, so the remote context is cleaned up
                // when the session ends even if getTableInfo never runs its cleanup.
                setCachedSessionAndUserContext(sessionContext, _remoteSessionAndUserContextCacheKey, _remoteSessionAndUserContext);    
            }            
        }
        
	    // The entity key comes from whichever context was reused or created.
	    String remoteEntityKey = _remoteSessionAndUserContext.getRemoteEntityKey();                          
        
        if (debugEnabled())
        {                   
            debug("remote entityKey: " + remoteEntityKey);
        }
        
        return remoteEntityKey;
    }
    
    /**
     * Synchronized with the other cache helpers so one instance's cleanup cannot interleave with
     * doInit or another cleanup on the same object.
     */
    private synchronized void cleanupRemoteSession()
    {
        if(_remoteSessionAndUserContext != null)
        {
            if (debugEnabled()) debug("cleanup RemoteUserContext and RemoteSessionContext");
            
            // Only the instance that created the context removes and closes it; a reused context
            // is left to its owner.
            if (_remoteSessionAndUserContextCacheKey != null)
            {
                SessionContextInterface sessionContext = getSessionContext();        
                // The cache entry is removed before close and before the key field is cleared,
                // because removeCachedSessionAndUserContext reads
                // _remoteSessionAndUserContextCacheKey.
                removeCachedSessionAndUserContext(sessionContext);
                _remoteSessionAndUserContext.close();
            }
        }

        // Both fields are cleared in every case, so a reused context is simply released by this
        // instance and the next request looks it up again.
        _remoteSessionAndUserContext = null;
        _remoteSessionAndUserContextCacheKey = null;
        
        if (debugEnabled()) debug("Cleaned up remote session at: ");
    }

	private synchronized void cleanupSessionEntityKey()
	{
		// The lock ID is kept; it is rebuilt only when a new entity key is obtained.
		_sessionEntityKey = null;
		if (debugEnabled()) debug("Session Entity key cleanup ");
	}    

    /**
     * Static because it only uses the discovery service it is given and the cached class object.
     */
    private static EventBrokerServiceInterface findEventBrokerService(DiscoveryServiceInterface disc) throws InitializationException, RemoteException, ServiceException, ServiceNotAvailableException
    {
        //look up the event broker by its service interface
        Class event_broker_class[] = new Class[] { eventBrokerServiceInterfaceClass==null?eventBrokerServiceInterfaceClass = loadClass("com.ralnoro.services.events.broker.EventBrokerServiceInterface"):eventBrokerServiceInterfaceClass};
        
        // The template matches services by the broker interface class, so any registered service
        // implementing it can be returned.
        ServiceTemplate eventTemplate = new ServiceTemplate(event_broker_class);
        if (Logger.isDebugEnabled(securityImplClass==null?securityImplClass = loadClass("com.ralnoro.iquery.metadata.business.impl.security.ses.SolutionsSecurityImpl"):securityImplClass))
        {
            Logger.debug("event broker classes="+Arrays.asList(event_broker_class), securityImplClass==null?securityImplClass = loadClass("com.ralnoro.iquery.metadata.business.impl.security.ses.SolutionsSecurityImpl"):securityImplClass);
            Logger.debug("event broker template="+eventTemplate, securityImplClass==null?securityImplClass = loadClass("com.ralnoro.iquery.metadata.business.impl.security.ses.SolutionsSecurityImpl"):securityImplClass);
        }
        // The result may be null when no broker is registered; newEventBroker returns it unchanged
        // and doInit rejects it.
        EventBrokerServiceInterface ebs = (EventBrokerServiceInterface)disc.findService(eventTemplate);
        if (Logger.isDebugEnabled(securityImplClass==null?securityImplClass = loadClass("com.ralnoro.iquery.metadata.business.impl.security.ses.SolutionsSecurityImpl"):securityImplClass))
        {
            Logger.debug("Event Broker Service:" + ebs, securityImplClass==null?securityImplClass = loadClass("com.ralnoro.iquery.metadata.business.impl.security.ses.SolutionsSecurityImpl"):securityImplClass);
            Logger.debug("discovery service (after broker): " + disc, securityImplClass==null?securityImplClass = loadClass("com.ralnoro.iquery.metadata.business.impl.security.ses.SolutionsSecurityImpl"):securityImplClass);
        }
        return ebs;
    }

    // cached objects utilities -------------------------------------------------------------------------------

    private synchronized EventBrokerServiceInterface getCachedEventBroker(SessionContextInterface sessionContext)
    {
        // One fixed key per session context, so each session holds at most one cached broker.
        String cacheKey = CACHED_EVENT_BROKER_LOOKUP_KEY;
        EventBrokerServiceInterface cachedBroker = (EventBrokerServiceInterface) _cachedSessionObjects.get(sessionContext, cacheKey);
        if (debugEnabled())
        {
            debug("using session key="+sessionContext);
            debug("    and cache key="+cacheKey);
            debug("cached broker="+cachedBroker);
        }
        return cachedBroker;
    }

    private synchronized void putCachedEventBroker(SessionContextInterface sessionContext, EventBrokerServiceInterface eventBroker)
    {
        String cacheKey = CACHED_EVENT_BROKER_LOOKUP_KEY;

        if (debugEnabled())
        {
            debug("using session key="+sessionContext);
            debug("    and cache key="+cacheKey);
            debug("caching broker="+eventBroker);
        }

        // A failure to cache is only logged at debug level, because the broker in hand is still
        // usable and the next doInit just performs a new lookup.
        try
        {
            _cachedSessionObjects.put(sessionContext, cacheKey, eventBroker);
        }
        catch (SessionContextDependentCacheException e)
        {
            if (debugEnabled()) debug("could not cache Event Broker", e);
        }
    }
    
    private synchronized SolutionsRemoteContext getCachedSessionAndUserContext(SessionContextInterface sessionContext, String cacheKey)
    {
        
        if (debugEnabled())
        {
            debug("using session key="+sessionContext);
            debug("    and cache key="+cacheKey);
        }

        // Returns null on a miss, which tells newRemoteEntityKey to create and own a new context.
        SolutionsRemoteContext remoteSessionAndUserContext = (SolutionsRemoteContext) _cachedSessionObjects.get(sessionContext, cacheKey);
        
        if (debugEnabled())
        {
            debug("cached remote session="+remoteSessionAndUserContext);
        }

        return remoteSessionAndUserContext;        
    }  
    
    private synchronized void setCachedSessionAndUserContext(SessionContextInterface sessionContext, String cacheKey, SolutionsRemoteContext remoteSessionAndUserContext)
    {
        
        if (debugEnabled())
        {
            debug("using session key="+sessionContext);
            debug("    and cache key="+cacheKey);
            debug("caching remote session="+remoteSessionAndUserContext);
        }

        try
        {   
            // The listener captures this instance, so when the session ends the cleanup runs on
            // the instance that cached the context.
            SessionContextDependentCache.SessionContextEndListener listener = new SessionContextDependentCache.SessionContextEndListener()
            {
                public void sessionEnd(SessionContextInterface sessionContext1)
                {
                    if (debugEnabled())
                    {
                        debug("In SessionContextEndListener sessionEnd ");
                    }
                    
                    cleanupRemoteSession();
                    removeCachedSecurityBroker(sessionContext1);
                    cleanupSessionEntityKey();
                } 
            };
            // A caching failure is only logged; the context stays in the instance fields and is
            // closed by cleanupRemoteSession as usual.
            _cachedSessionObjects.put(sessionContext, cacheKey, remoteSessionAndUserContext, listener);
        }
        catch (SessionContextDependentCacheException e)
        {
            if (debugEnabled()) debug("could not cache Remote Session and User Context", e);
        }    
    }
    
    private synchronized void removeCachedSecurityBroker(SessionContextInterface sessionContext)
    {
        String cacheKey = CACHED_EVENT_BROKER_LOOKUP_KEY;        
        // Only the cache entry is dropped; the _eventBroker field keeps its reference.
        _cachedSessionObjects.removeCachedValue(sessionContext, cacheKey);
        
        if (debugEnabled())
        {
            debug("Remove CachedSecurityBroker - " + _cachedSessionObjects.get(sessionContext, cacheKey));
        }        
    }    
	
    private synchronized void removeCachedSessionAndUserContext(SessionContextInterface sessionContext)
    {        
        // Relies on the key field still being set; cleanupRemoteSession calls this only when that
        // field is non-null.
        _cachedSessionObjects.removeCachedValue(sessionContext, _remoteSessionAndUserContextCacheKey);
    }    


    // column list cached objects utilities -------------------------------------------------------------------------------
    
    private Object getCachedObject(SessionContextInterface sessionContext, DataSourceTable dataSourceTable, Map contextTableObjectstMap)
    {
        String contextKey = null;
        try
        {
            // The session's entity key is the outer map key, so every instance bound to the same
            // session shares cached answers.
            contextKey = sessionContext.getEntityKey();
        }
        catch (RemoteException e)
        {
            //Unlikely; just punt...
            return null;
        }
        
        //A string to be used as a cache key for this table for this user
        String tableKey = getTableName(dataSourceTable);
        // Without a usable table name there is no cache key, so callers see a miss and query the
        // service each time.
        if (tableKey == null) return null;
        
        //Check for a pre-existing cached object
        Object object = null;
        {
            // The synchronized map guards single calls only; the explicit lock makes reading the
            // inner map, which is a plain HashMap, atomic with the outer lookup.
            synchronized (contextTableObjectstMap)
            {
                Map tableObjects = (Map)contextTableObjectstMap.get(contextKey);
                if (tableObjects != null)
                {
                    object = tableObjects.get(tableKey);
                }                
            }
        }
        return object;
    }
    
    /**
     * Stores the value under session entity key and then table name, creating the inner map the
     * first time a session caches anything in this map.
     */
    private void putCachedObject(SessionContextInterface sessionContext, DataSourceTable dataSourceTable, Map contextTableObjectstMap, Object object)
    {
        String contextKey = null;
        try
        {
            // If the entity key cannot be read the value is simply not cached and the caller still
            // gets its result.
            contextKey = sessionContext.getEntityKey();
        }
        catch (RemoteException e)
        {
            //Unlikely; just punt...
            return;
        }
        
        String tableKey = getTableName(dataSourceTable);
        if (tableKey == null) return;
        
        // Lock on the same map as getCachedObject so creating the inner map and inserting into it
        // cannot race with a reader or another writer.
        synchronized (contextTableObjectstMap)
        {
            Map tableObjects = (Map)contextTableObjectstMap.get(contextKey);
            if (tableObjects==null)
            {
                tableObjects = new HashMap();
                contextTableObjectstMap.put(contextKey, tableObjects);
            }
            tableObjects.put(tableKey, object);
        }
        
    }    
    
    /**
     * Turns the name lookup's MetadataException into null so the cache helpers can treat it as "do
     * not cache".
     */
    private String getTableName(DataSourceTable dataSourceTable)
    {
        try
        {
        	String tableName = getFullyQualifiedTableName(dataSourceTable);
        	return tableName;
        }
        catch (MetadataException e)
        {
            //Unlikely; just punt...
            return null;
        }
    }

    //Class objects cached for reuse
    static Class eventBrokerServiceInterfaceClass;
    /**
     * These fields carry no initializer, so a value stored in one by an earlier static
     * initializer, such as the broker lookup key's, is not overwritten when class initialization
     * reaches them.
     */
    static Class solutionsRemoteContextClass;
    static Class securityImplClass;
    
    /**
     * Loads a class by name on demand for the lazy class fields above.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
            
        }
        catch (ClassNotFoundException notFound)
        {
            // A missing class becomes a NoClassDefFoundError that carries the original exception
            // as its cause; during static initialization this makes class initialization fail.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(notFound);
        }
    }    
}
