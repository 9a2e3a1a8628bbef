package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;

/** A way to retrieve the results of a query (relational, OLAP, embedded XML ...). */
public interface StrategyInterface {

    /**
     * SimpleQueryConnector calls this once per query, on a new instance each time.
     */
    public ResultSetInterface retrieveResultSet(BusinessQuery businessQuery, RetrievalPolicy policy) throws IntelligentQueryException;

    /** @return the code that the query is run as */
    public String getPhysicalQuery(BusinessQuery businessQuery) throws IntelligentQueryException;

    /** @return the shape of the result ("MultiDimensional", or an XML description) */
    public String getResultSetStructure(BusinessQuery businessQuery, RetrievalPolicy policy) throws IntelligentQueryException;
}
