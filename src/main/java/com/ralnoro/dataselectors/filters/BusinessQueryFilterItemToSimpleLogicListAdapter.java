package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.util.log.LoggerRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Adapts the filters of a query to a list of simple test nodes, one a filter; filters that
 * cannot be shown as a test are kept as they are.
 */
public class BusinessQueryFilterItemToSimpleLogicListAdapter extends AbstractSimpleLogicListAdapterBase {

    protected BusinessQuery _businessQuery;

    protected FilterObjectFactoryInterface _filterObjectFactory;

    /** The filters of the query that are not in the list. */
    private List _otherFilters = new ArrayList();

    /** For subclasses, which read the filters themselves. */
    protected BusinessQueryFilterItemToSimpleLogicListAdapter() {
    }

    public BusinessQueryFilterItemToSimpleLogicListAdapter(BusinessQuery businessQuery, FilterBaseModelData baseModel) {
        // The factory has to exist before readFilterList, which uses it.
        _filterObjectFactory = new AdvancedBusinessQueryFilterObjectFactory(businessQuery, baseModel);
        _businessQuery = businessQuery;
        readFilterList();
    }

    void readFilterList() {
        // Without a query there is no simple list: the filter list is empty and commits return
        // false.
        if (_businessQuery == null) {
            _filterItemList = new DefaultFilterItemList();
            return;
        }
        _filterItemList = new BusinessQueryToFilterItemListAdapter(_filterObjectFactory, _businessQuery);
        List filters = new ArrayList();
        // Emptied so a second read does not keep the filters twice.
        _otherFilters.clear();
        List all = _businessQuery.getFilters();
        if (all != null) {
            for (Iterator i = all.iterator(); i.hasNext();) {
                Object filter = i.next();
                // The test node made here only decides where the filter goes: for filters F1, X,
                // F2 where X gives no node, the list holds F1, F2 and X is kept aside.
                if (filter instanceof FilterItem && _filterObjectFactory.newTestNode((FilterItem) filter, _filterItemList) != null) {
                    filters.add(filter);
                } else {
                    _otherFilters.add(filter);
                }
            }
        }
        // The list takes the filters that passed the test above.
        _filterItemSimpleList = new FilterItemListToSimpleList(filters, _filterItemList, true, _filterObjectFactory);
    }

    public BusinessQuery getBusinessQuery() {
        return _businessQuery;
    }

    public FilterObjectFactoryInterface getFilterObjectFactory() {
        return _filterObjectFactory;
    }

    /** Writes the test nodes to their filters and sets the filters of the query. */
    public boolean commitChanges() {
        if (_businessQuery == null || _filterItemSimpleList == null) {
            return false;
        }
        if (!_filterItemSimpleList.commitChanges()) {
            return false;
        }
        // The root object of the simple list must be a List. The kept filters follow the listed
        // ones, so F1, X, F2 are set back as F1, F2, X.
        List filters = new ArrayList((List) _filterItemSimpleList.getRootFilterObject());
        filters.addAll(_otherFilters);
        try {
            _businessQuery.setFilters(filters);
        } catch (Exception e) {
            // A failure is logged and reported as false; the simple list has already committed its
            // test nodes by then.
            LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
            return false;
        }
        return true;
    }
}
