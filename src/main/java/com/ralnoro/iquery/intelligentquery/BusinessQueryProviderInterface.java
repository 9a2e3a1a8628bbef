package com.ralnoro.iquery.intelligentquery;

import com.ralnoro.iquery.metadata.business.BusinessQuery;

/**
 * A model (a table, list or OLAP data set) that is fed by a business query.
 */
public interface BusinessQueryProviderInterface {

    /**
     * The query whose results fill the model; give a changed one to refreshBusinessQuery to run it
     * again.
     */
    BusinessQuery getBusinessQuery();

    /** Runs the query again after it was changed, and refreshes the model from its results. */
    void refreshBusinessQuery(BusinessQuery businessQuery) throws IntelligentQueryException;
}
