package com.ralnoro.iquery.intelligentquery;

import java.util.List;
import java.util.Map;

/**
 * A connection that runs queries and gives their results.
 */
public interface QueryConnectionInterface {

    /** Runs the queries and gives each query's result, keyed by the query. */
    Map retrieveQueryResultMap(List queries) throws IntelligentQueryException;
}
