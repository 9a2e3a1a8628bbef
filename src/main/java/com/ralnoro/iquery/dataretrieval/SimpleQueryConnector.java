package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.intelligentquery.QueryConnectionInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs queries: for each, loads the retrieval strategy that the query names and has it
 * retrieve the result, which is returned by the query's id.
 */
public class SimpleQueryConnector implements QueryConnectionInterface {

    private RetrievalPolicy _retrievalPolicy = new RetrievalPolicy();

    public RetrievalPolicy getRetrievalPolicy() {
        return _retrievalPolicy;
    }

    public void setRetrievalPolicy(RetrievalPolicy retrievalPolicy) {
        // A null policy becomes a new default one, so _retrievalPolicy is never null.
        _retrievalPolicy = retrievalPolicy == null ? new RetrievalPolicy() : retrievalPolicy;
    }

    /** @return the result of each query, by the query's id, under this connector's policy */
    public Map retrieveQueryResultMap(List queries) throws DataRetrievalException {
        return retrieveQueryResultMap(queries, _retrievalPolicy);
    }

    /** @return the result of each query, by the query's id */
    public Map retrieveQueryResultMap(List queries, RetrievalPolicy retrievalPolicy) throws DataRetrievalException {
        // A null list is rejected; an empty list gives an empty map.
        if (queries == null) {
            throw new DataRetrievalException(IQDataServicesResourceBundle.getStringResource("SimpleQueryConnector.retrieve.NullList.txt"));
        }
        // Two queries with the same id keep only the later result.
        Map results = new HashMap();
        for (Iterator it = queries.iterator(); it.hasNext();) {
            // Each element must be a BusinessQuery, or the cast throws ClassCastException.
            BusinessQuery query = (BusinessQuery) it.next();
            try {
                // The first failure ends the loop, and the results already retrieved are not
                // returned.
                results.put(query.getID(), processIQI(query, retrievalPolicy));
            }
            catch (ExecutionException e) {
                // Rewrapped so callers see only DataRetrievalException.
                throw new DataRetrievalException(e, e.getLocalizedMessage());
            }
        }
        return results;
    }

    /** Retrieves the result of one query through its strategy. */
    protected ResultSetInterface processIQI(BusinessQuery iqi, RetrievalPolicy retrievalPolicy) throws DataRetrievalException, ExecutionException {
        try {
            return loadStrategy(iqi).retrieveResultSet(iqi, retrievalPolicy);
        }
        catch (DataRetrievalException e) {
            throw e;
        }
        catch (IntelligentQueryException e) {
            throw new DataRetrievalException(e, e.getLocalizedMessage());
        }
    }

    /** @return the code that the query runs as */
    public String getPhysicalQuery(BusinessQuery businessQuery) throws IntelligentQueryException {
        return loadStrategy(businessQuery).getPhysicalQuery(businessQuery);
    }

    /** @return the shape of the query's result */
    public String getResultSetStructure(BusinessQuery businessQuery) throws IntelligentQueryException {
        // Uses the connector's own policy rather than one passed per call.
        return loadStrategy(businessQuery).getResultSetStructure(businessQuery, _retrievalPolicy);
    }

    /** @return a new instance of the strategy class that the query names */
    protected StrategyInterface loadStrategy(BusinessQuery query) throws DataRetrievalException {
        // Only a DataSelection names a strategy class.
        if (!(query instanceof DataSelection)) {
            throw new DataRetrievalException(IQDataServicesResourceBundle.getStringResource("SimpleQueryConnector.loadStrategy.NotDataSelection.txt"));
        }
        String className = ((DataSelection) query).retrieveStrategyClassName();
        try {
            if (Logger.isDebugEnabled(this)) {
                Logger.debug("Loading retrieval strategy " + className, this);
            }
            // The class needs an accessible no-argument constructor. Each call makes a new
            // instance, so no strategy object is shared between queries.
            return (StrategyInterface) Class.forName(className).getDeclaredConstructor().newInstance();
        }
        catch (java.lang.reflect.InvocationTargetException e) {
            // Unwraps what the constructor threw, so a DataRetrievalException from it reaches the
            // caller unchanged.
            Throwable cause = e.getCause();
            if (cause instanceof DataRetrievalException) {
                throw (DataRetrievalException) cause;
            }
            throw new DataRetrievalException(cause, IQDataServicesResourceBundle.getMessageString(
                "SimpleQueryConnector.loadStrategy.Failed.fmt.txt", new Object[] { className }));
        }
        catch (Exception e) {
            throw new DataRetrievalException(e, IQDataServicesResourceBundle.getMessageString(
                "SimpleQueryConnector.loadStrategy.Failed.fmt.txt", new Object[] { className }));
        }
    }
}
