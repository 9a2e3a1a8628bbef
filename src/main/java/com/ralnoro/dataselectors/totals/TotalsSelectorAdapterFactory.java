package com.ralnoro.dataselectors.totals;

import com.ralnoro.iquery.metadata.business.BusinessQuery;

/**
 * Makes the totals selector adapter of a query.
 */
public class TotalsSelectorAdapterFactory {

    /** @return an OLAP totals adapter on the query */
    public static OLAPTotalsSelectorInterface getOLAPAdapter(BusinessQuery dataModel) {
        // A new adapter on each call; nothing is cached, so what one adapter holds is not seen by
        // another on the same query.
        OLAPTotalsSelectorAdapter adapter = new OLAPTotalsSelectorAdapter();
        // Set before the adapter is returned, since its getters read the query by default.
        adapter.dataModel(dataModel);
        return adapter;
    }

    /** @return a relational totals adapter on the query */
    public static RelationalTotalsSelectorInterface getRelationalAdapter(BusinessQuery dataModel) {
        RelationalTotalsSelectorAdapter adapter = new RelationalTotalsSelectorAdapter();
        adapter.dataModel(dataModel);
        return adapter;
    }
}
