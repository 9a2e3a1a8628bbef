package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.metadata.business.BusinessQuery;

/**
 * The filter items of a query: its data items (and those of its base models) made filterable
 * by the factory.
 */
public class BusinessQueryToFilterItemListAdapter extends AbstractFilterItemListBase {

    protected BusinessQuery _businessQuery;

    public BusinessQueryToFilterItemListAdapter(FilterObjectFactoryInterface factory, BusinessQuery businessQuery) {
        _businessQuery = businessQuery;
        // Base model items are read too, and the lookup is filled in the same pass.
        readFilterItems(factory, true);
    }

    public BusinessQuery getBusinessQuery() {
        return _businessQuery;
    }
}
