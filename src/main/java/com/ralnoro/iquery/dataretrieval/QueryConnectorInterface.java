package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.QueryConnectionInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.List;
import java.util.Map;

/** A query connection that keeps its results and connections and can close them. */
public interface QueryConnectorInterface extends QueryConnectionInterface {

    /** @return the result of each query, by the query's id */
    public Map retrieveQueryResultMap(List queries) throws DataRetrievalException;

    /**
     * Replaces the policy the connector retrieves under.
     */
    public void setRetrievalPolicy(RetrievalPolicy retrievalPolicy);

    /**
     * Closes one result returned by retrieveQueryResultMap.
     */
    public void closeResult(ResultSetInterface result) throws DataRetrievalException;

    /**
     * Closes what the connector holds for the session; options is passed as given.
     */
    public void closeResources(SessionContextInterface sessionContext, int options) throws DataRetrievalException, ExecutionException;

    /**
     * Closes the connector for the session.
     */
    public void close(SessionContextInterface sessionContext) throws DataRetrievalException;
}
