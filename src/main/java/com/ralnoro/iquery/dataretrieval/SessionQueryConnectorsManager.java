/*
 * Keeps a list per session of weak references to the QueryConnector objects that ran
 * business-model queries in that session, stored in a session-dependent cache under a fixed key.
 * registerQueryConnector adds each connector once. The first registration for a session also
 * installs a session-end listener, which calls closeAll with every connection and result-set bit.
 * closeAll walks the list, removes references whose connectors were garbage-collected, and has
 * each live connector close its resources. The cache is guarded by its own lock, and each list by
 * the list's own lock.
 */
package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCache;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCacheException;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.services.session.SessionContextInterface;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The SessionQueryConnectorsManager class is an internal implementation class which manages
 * the QueryConnector objects on a per session basis.   This is used to handle the
 * closing of various resource types (connections, resultsets)
 * when the session is being discarded.
 */
public class SessionQueryConnectorsManager
{

    /**
     * The QueryConnectorsWrapper is stored and looked up under this key, so put and get must use
     * the same string.
     */
    private static final String QUERYCONNECTORS_ATTRIBUTE_KEY = "com.ralnoro.iquery.dataretrieval.QueryConnectorsForSession";
    private static final SessionContextDependentCache _sessionCache
	    = SessionContextDependentCache.getNewInstance();

    /**
     * Safe
     */
    public static void registerQueryConnector(QueryConnector queryConnector, SessionContextInterface session) throws DataRetrievalException
    {
	// create is true, so a list is always returned here; the first call for a session creates the
	// cache entry and its listener.
	List queryConnectorReferences = fetchQueryConnectorReferenceList(session, true);
	// Holding the list's lock across both the check and the add stops two threads from adding the
	// same connector.
	synchronized(queryConnectorReferences)
	{
	    // References are weak, so being registered does not keep a connector alive. Duplicates are
	    // found with equals against each referent, and a cleared reference never matches.
	    if (!containsReferenceTo(queryConnectorReferences, queryConnector))
		queryConnectorReferences.add(new WeakReference(queryConnector));
	}
    }

    private static boolean containsReferenceTo(
	    List queryConnectorReferences,
            QueryConnector queryConnector)
    {
	Iterator iter = queryConnectorReferences.iterator();
	while (iter.hasNext())
	{
	    Reference ref = (Reference)iter.next();
	    if (queryConnector.equals(ref.get()))
		return true;
	}
	return false;
    }

    /**
     * Safe if, adding to returned list is done in
     * a synchronized block
     */
    private static List
    	fetchQueryConnectorReferenceList(
                SessionContextInterface session, boolean create)
        throws DataRetrievalException
    {
	List list;
	// Lookup and creation both happen under the cache lock, so concurrent first calls for one
	// session create a single wrapper and a single listener.
	synchronized(_sessionCache)
	{
            QueryConnectorsWrapper queryConnectors = (QueryConnectorsWrapper)
                    _sessionCache.get(session, QUERYCONNECTORS_ATTRIBUTE_KEY);
            if (queryConnectors == null && create)
            {
                queryConnectors = new QueryConnectorsWrapper();
                try {
                    // When the session ends, the listener closes every connection and result-set
                    // type. Failures are logged and are not rethrown out of sessionEnd.
                    SessionContextDependentCache.SessionContextEndListener listener = new SessionContextDependentCache.SessionContextEndListener()
                    {
                        public void sessionEnd(SessionContextInterface session)
                        {
                            
                            if (Logger.isDebugEnabled("com.ralnoro.iquery.dataretrieval"))
                                Logger.debug("In SessionContextEndListener sessionEnd ", SessionQueryConnectorsManager.class);
                    	    try {
                    	        SessionQueryConnectorsManager.closeAll(session,
                    	                QueryConnector.CloseOptions.ALL_CONNECTION_OPTIONS | QueryConnector.CloseOptions.ALL_RESULTSET_OPTIONS);
                    	    }
                    	    catch (DataRetrievalException e)
                    	    {
                    	        Logger.error("Unable to close connectoin on session end event", SessionQueryConnectorsManager.class, e);
                    	    }
                    	    catch (ExecutionException e)
                    	    {
                    	        Logger.error("Unable to close connectoin on session end event", SessionQueryConnectorsManager.class, e);
                    	    }
                        };
                    };

                    _sessionCache.put(session, QUERYCONNECTORS_ATTRIBUTE_KEY,
                        queryConnectors, listener);
                }
                catch (SessionContextDependentCacheException e)
                {
                    throw new DataRetrievalException(e, e.getMessage());
                }
            }
            // When create is false and no entry exists, this returns null, which callers must
            // check.
            list = queryConnectors != null ? queryConnectors.getQueryConnectorReferenceList()
                    : null;
        }
        return list;
    }

    public static void closeAll(SessionContextInterface session,  int options)
        throws DataRetrievalException, ExecutionException
    {
	// create is false, so a session with no registered connectors does nothing here.
	Collection queryConnectors = fetchQueryConnectorReferenceList(session, false);
	if (queryConnectors != null) 
	{
	    synchronized(queryConnectors)
	    {
		Iterator iter = queryConnectors.iterator();
		while (iter.hasNext())
		{
		    WeakReference qcRef = (WeakReference)iter.next();
		    QueryConnector queryConnector = (QueryConnector)qcRef.get();
		    // A null referent means the connector was garbage-collected. Removing it through the
		    // iterator stops dead entries from building up in the list.
		    if (queryConnector == null)
		    {
			iter.remove();
			continue;
		    }
		    // SCOPE_SESSION is cleared before delegating, so each connector closes only its own
		    // result sets instead of calling closeAll again. For example, options 0x010F becomes
		    // 0x000F.
		    queryConnector.closeResources(
                            session, 
                            options & (~QueryConnector.CloseOptions.SCOPE_SESSION));
		}
	    }
	}
    }

    final static class QueryConnectorsWrapper 
    {
        /**
         * A synchronized list locks on itself, so the synchronized blocks on the returned list use
         * the same monitor as the list's own methods.
         */
        private List _queryConnectorList = 
            Collections.synchronizedList(
                new ArrayList());

        List getQueryConnectorReferenceList()
        {
            return _queryConnectorList;
        }
    }

}
