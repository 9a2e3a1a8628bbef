package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution.util.LogUtils;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;

/**
 * A fundamental interface to the execution engine of iQuery.
 * 
 * A query connector accepts an IQI object and returns a result set containing the results
 * of the query.
 * 
 * The query connector is designed to protect the user from having to deal with connections and meta data.
 * It remembers the result sets it produces and registers itself with the session so that
 * result sets and connections can be closed later.  It performs no validation or semantic
 * processing when issuing queries but passes the IQI on.
 */
public class QueryConnector extends SimpleQueryConnector
        implements QueryConnectorInterface
{
    private ResultSetManager _resultSetManager = new ResultSetManager();
    
	/**
     * Executes an IQI object and returns a result set.
     * 
     * @param iqi
     *            the IQI object to execute.
     *            
     * @param retrievalPolicy
     *            the RetrievalPolicy contains information used to determine the context of the 
     *            retrieval request such as the session for which the request is being made.   In
     *            this version, this value may not be null.
     *            
     * @return the result set object obtained from executing the IQI object.
     * 
     * @throws DataRetrievalException
     *             if there is an error in retrieving the meta data or executing
     *             the query.
     * @throws ExecutionException
     *             if the query execution fails.
     */
    protected ResultSetInterface processIQI(BusinessQuery iqi, RetrievalPolicy retrievalPolicy) throws DataRetrievalException, ExecutionException
    {
        boolean success = false;
        // The start time is taken before any work so the end log covers the whole call; success
        // stays false unless every step below completes, so a thrown exception is logged as a
        // failure.
        long startTime = LogUtils.logStartTime("logIQDataSelection");
        LogUtils.dumpXML(iqi, this);
        ResultSetInterface rsi = null;
        try{
            rsi = super.processIQI(iqi, retrievalPolicy);
        	if (iqi instanceof BusinessModel)
        	{
        	    // Registration happens only for BusinessModel queries, because only they supply a
        	    // session; it lets a session-scoped close reach this connector later.
        	    SessionQueryConnectorsManager.registerQueryConnector(this, ((BusinessModel)iqi).getSession());
        	}
        	// Remembering comes after execution, so a query that throws leaves nothing tracked.
        	_resultSetManager.remember(iqi, rsi, retrievalPolicy);
        	success = true;
        } finally {
            // Runs on both normal return and exception so every start log has a matching end log.
            LogUtils.logEndTime("logIQDataSelection", startTime, success);
        }
    	return rsi;
    }

 public void closeResources(SessionContextInterface sessionContext, int options )
        throws DataRetrievalException, ExecutionException
    {
        /*
         * Close result sets.
         */
        if ((options & CloseOptions.ALL_RESULTSET_OPTIONS) != 0)
        {
            // With SCOPE_SESSION the close fans out to every connector registered for the session,
            // including this one, instead of only this connector's own result sets.
            if ((options & CloseOptions.SCOPE_SESSION) != 0)
            {
                /*
                 * If we need to scope the close by the session, we have to
                 * iterate all the QueryConnectors associated with the session
                 */
                SessionQueryConnectorsManager.closeAll(
                        sessionContext,
                        (options & CloseOptions.ALL_RESULTSET_OPTIONS));
            }
            else if ((options & CloseOptions.ALL_RESULTSET_OPTIONS) != 0)
                _resultSetManager.closeAll((options & CloseOptions.ALL_RESULTSET_OPTIONS));
        }
         
        /*
         * Close connections.
         */
        if ((options & CloseOptions.ALL_CONNECTION_OPTIONS) != 0)
        {
    		// Connection bits are handled separately from result set bits, so one call can close
    		// both kinds; for example USER_LOGOFF_OPTIONS 0xB00B sets result set bits 0x000B and
    		// connection bits 0xB000.
    		try 
    		{
    			ConnectionRecycler connectionRecycler =
    			    ConnectionRecycler.getInstance(sessionContext);

	            connectionRecycler.closeResources(
	    				sessionContext,(options & CloseOptions.ALL_CONNECTION_OPTIONS));            
    		} 
    		catch (RemoteException e) {
    			// A RemoteException from the connection recycler is rethrown as a
    			// DataRetrievalException, so callers see this method's declared exceptions.
    			throw new DataRetrievalException(e, IQDataServicesResourceBundle
    					.getStringResource("QueryConnector.closeResources.RemoteException.txt"));
    		}
        }
    }

    public void closeResult(ResultSetInterface result)
            throws DataRetrievalException
    {
        _resultSetManager.closeResult(result);
    }
    
	/**
	 * Releases all resources acquired by the QueryConnector object. This method
	 * should be called in every client ojbect after query result processing is
	 * complete to prevent the waste of system resources.
	 * 
	 * @throws DataRetrievalException
	 *             if an error occurs while closing the connection.
	 * @param sessionContext the session whose result sets and connections are closed
	 */
    public void close(SessionContextInterface sessionContext) throws DataRetrievalException
	{
        try
        {
            // Result sets are closed across the whole session before its connections are closed.
            closeResources(sessionContext, CloseOptions.ALL_RESULTSET_OPTIONS | CloseOptions.SCOPE_SESSION);
        	ConnectionRecycler connectionRecycler =
    			    ConnectionRecycler.getInstance(sessionContext);
        	connectionRecycler.closeConnections(sessionContext);
        }
        catch (RemoteException e)
        {
            throw new DataRetrievalException (e, IQDataServicesResourceBundle.getStringResource("QueryConnector.close.RemoteException.txt"));
        }
        catch (ExecutionException e)
        {
            // An ExecutionException from closing result sets is also rethrown as a
            // DataRetrievalException, because this method declares only that exception.
            throw new DataRetrievalException (e, IQDataServicesResourceBundle.getStringResource("QueryConnector.close.RemoteException.txt"));
        }
    }
    
    /**
     * Bit flags: the low nibble selects result set kinds, 0x0100 selects session scope, and the
     * high nibble selects connection kinds. Combine them with bitwise or.
     */
    public static class CloseOptions
    {
        public static final int TABULAR_CONNECTION  = 0x1000;
        public static final int OLAP_CONNECTION     = 0x2000;
        public static final int OLAP_SESSION        = 0x8000;
        /**
         * Masks all four high-nibble bits, including 0x4000, which no named constant uses.
         */
        public static final int ALL_CONNECTION_OPTIONS = 0xF000;
        public static final int TABULAR_BASIC_RESULTSETS = 0x0001; 
        public static final int TABULAR_OFFLINE_RESULTSETS = 0x0002; 
        public static final int OLAP_RESULTSETS = 0x0008; 
        /**
         * Likewise covers 0x0004, which no named constant uses.
         */
        public static final int ALL_RESULTSET_OPTIONS = 0x000F;
        public static final int SCOPE_SESSION = 0x0100;
        /**
         * Equals 0x1001: the tabular connection plus basic tabular result sets only.
         */
        public static final int PAGE_RENDERING_COMPLETE_OPTIONS = TABULAR_CONNECTION|TABULAR_BASIC_RESULTSETS;
        public static final int CLOSE_RESULTSETS_OPTIONS =
            TABULAR_BASIC_RESULTSETS|TABULAR_OFFLINE_RESULTSETS|OLAP_RESULTSETS;
        public static final int REPORT_CLOSED_OPTIONS = TABULAR_CONNECTION | CLOSE_RESULTSETS_OPTIONS;
        /**
         * Equals 0xB00B: every named result set and connection kind, without session scope.
         */
        public static final int USER_LOGOFF_OPTIONS = REPORT_CLOSED_OPTIONS | OLAP_CONNECTION | OLAP_SESSION;
    }
}
