/*
 * Tracks result sets from business-model queries in three lists, one each for OLAP, basic tabular
 * and offline tabular results, so they can be closed together or one at a time. remember puts a
 * result set into the list chosen by getCollectionFor. closeAll takes the same result-set bits as
 * QueryConnector.CloseOptions, then closes and empties the selected lists. closeResult closes one
 * result set and drops it from its list. The lists are ArrayLists with no locking of their own.
 */
package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.relational.offline.CachedTabularResultSet;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ResultSetManager
{
    List _olapResults = new ArrayList();
    List _basicTabularResults = new ArrayList();
    List _offlineTabularResults = new ArrayList();
    
    /**
     * Each bit is tested on its own, so options 0x0009 closes the OLAP and basic tabular lists but
     * leaves the offline list alone. Bits outside 0x000F, such as the connection or SCOPE_SESSION
     * bits, have no effect here.
     */
    public void closeAll(int options)
        throws ExecutionException
    {
        if ((options & QueryConnector.CloseOptions.OLAP_RESULTSETS) != 0)
        {
            closeAllResults(_olapResults);
            // Clearing after closing drops the closed result sets, so a later closeAll does not
            // close them a second time.
            _olapResults.clear();
            if (Logger.isDebugEnabled(this))
                Logger.debug("Closed all OLAP result sets", this.getClass());
        }
       
        if ((options & QueryConnector.CloseOptions.TABULAR_BASIC_RESULTSETS) != 0)
        {
            closeAllResults(_basicTabularResults);
            _basicTabularResults.clear();
            if (Logger.isDebugEnabled(this))
                Logger.debug("Closed all basic tabular result sets", this.getClass());
        }
        
        if ((options & QueryConnector.CloseOptions.TABULAR_OFFLINE_RESULTSETS) != 0)
        {
            closeAllResults(_offlineTabularResults);
            _offlineTabularResults.clear();
            if (Logger.isDebugEnabled(this))
                Logger.debug("Closed all offline tabular result sets", this.getClass());
        }
 
    }

    /**
     * Calls close on each element in iteration order and expects every element to be a
     * ResultSetInterface. The caller clears the collection afterwards.
     */
    private void closeAllResults(Collection resultSets)
            throws ExecutionException
    {
        for (Iterator it = resultSets.iterator(); it.hasNext(); )
        {
            ResultSetInterface rsi = (ResultSetInterface)it.next();
            rsi.close();
            if (Logger.isDebugEnabled(this))
                Logger.debug("Closed result set " + rsi, this.getClass());
        }
    }

    /**
     * The checks run in order. A connection lifetime of 0 returns before the null check, so a null
     * query is accepted silently in that case. retrievalPolicy and its connection configuration
     * are read first and must not be null. Only BusinessModel queries are tracked.
     */
    public void remember(BusinessQuery bquery, ResultSetInterface rsi, RetrievalPolicy retrievalPolicy) throws DataRetrievalException
    {
        // A connection lifetime of 0 means nothing is kept
        if (retrievalPolicy.getConnectionConfiguration().getConnectionLifetime() == 0)
            return;
        
        if (bquery == null)
            throw new IllegalArgumentException(IQDataServicesResourceBundle.getStringResource("ResultSetManager.remember.NullQuery.txt"));
        
        if (!(bquery instanceof BusinessModel)) 
            return;
        
        ((BusinessModel)bquery).getSession();
        Collection managedResultSets = getCollectionFor(rsi);
        // A null collection means the type was neither 0 nor 1, and such result sets are not
        // tracked.
        if (managedResultSets != null)
            managedResultSets.add(rsi);
        if (Logger.isDebugEnabled(this))
            Logger.debug("Remembered result set " + rsi, this.getClass());
    }
    
    /**
     * Chooses the list by rsi.getType(). For tabular results it also checks whether the object is
     * a CachedTabularResultSet. Any other type gives null. An ExecutionException from getType is
     * rewrapped as a DataRetrievalException with the same message.
     */
    private Collection getCollectionFor(ResultSetInterface rsi)
    	throws DataRetrievalException
    {
        Collection collectionForType = null;
        int type;
		try {
			type = rsi.getType();
		} catch (ExecutionException e) {
			DataRetrievalException e2 = new DataRetrievalException(e, e
					.getLocalizedMessage());
			e2.initCause(e);
			throw e2;
		}
		// 0: OLAP result set, 1: tabular result set
		if (type == 0)
		    collectionForType = _olapResults;
		else if (type == 1)
		{
		    // Cached tabular result sets get their own list, so TABULAR_OFFLINE_RESULTSETS can
		    // close them separately from basic ones.
		    if (rsi instanceof CachedTabularResultSet)
                collectionForType = _offlineTabularResults;
		    else
		        collectionForType = _basicTabularResults;
		}
        
		return collectionForType;
    }
    
    public Collection allResultSets()
    {
        // Builds a new list, so changing the returned collection leaves the managed lists
        // untouched, though the result set objects are shared.
        List allResults = new ArrayList();
        allResults.addAll(_olapResults);
        allResults.addAll(_basicTabularResults);
        allResults.addAll(_offlineTabularResults);
        return allResults;
    }
    
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append("\n olap: ");
        sb.append(_olapResults.toString());
        sb.append("\n basic tabular: ");
        sb.append(_basicTabularResults.toString());
        sb.append("\n offline tabular: ");
        sb.append(_offlineTabularResults.toString());
        sb.append("]");
        return sb.toString();

    }

    public void closeResult(ResultSetInterface result)
            throws DataRetrievalException
    {
        try {
            result.close();
        }
        catch (ExecutionException e) {
            throw new DataRetrievalException(e, e.getLocalizedMessage());
        }
        finally {
            // This runs even when close fails, so the result set is dropped from its list either
            // way and a later closeAll will not try it again. A result set that was never
            // remembered is simply not found by remove.
            Collection managedResultSets = getCollectionFor(result);
            if (managedResultSets != null)
                managedResultSets.remove(result);
        }
        
    }

}
