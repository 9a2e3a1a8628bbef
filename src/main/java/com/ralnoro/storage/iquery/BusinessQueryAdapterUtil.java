package com.ralnoro.storage.iquery;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.util.log.LoggerRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Cleans a query before an adapter runs it again, so that what an edit of its business model
 * left behind does not break the run.
 */
public class BusinessQueryAdapterUtil {

    /**
     * Only static methods; no instances are made.
     */
    private BusinessQueryAdapterUtil() {
    }

    /**
     * Cleans a query on relational data: drops the result items that are no longer in its
     * business model, and drops from its sort order the items that are no longer result items.
     */
    public static void cleanRelationalQuery(BusinessQuery businessQuery) {
        if (businessQuery == null) {
            return;
        }
        // Result items are removed first, so that the sort order below is checked against the
        // items that remain. A sort item whose result item was just dropped is dropped too.
        removeUnknownResultItems(businessQuery);
        List sortOrder = businessQuery.getSortOrderPrecedence();
        if (sortOrder != null && !sortOrder.isEmpty()) {
            List resultItems = businessQuery.getResultItems();
            List kept = new ArrayList();
            // Walks the old sort order in sequence, so the items kept stay in their old
            // precedence.
            for (Iterator it = sortOrder.iterator(); it.hasNext(); ) {
                Object item = it.next();
                if (resultItems.contains(item)) {
                    kept.add(item);
                }
            }
            // The sort order is set again only when an item was dropped, so an unchanged query is
            // not touched.
            if (kept.size() != sortOrder.size()) {
                try {
                    businessQuery.setSortOrderPrecedence(kept);
                } catch (MetadataException e) {
                    // A rejected sort order is logged and the query keeps its old one.
                    LoggerRepository.getLogger(BusinessQueryAdapterUtil.class.getName(), null)
                            .error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Cleans a query on OLAP data: drops the result items that are no longer in its business
     * model.
     */
    public static void cleanOLAPQuery(BusinessQuery businessQuery) {
        if (businessQuery != null) {
            removeUnknownResultItems(businessQuery);
        }
    }

    /**
     * Without a business model there is nothing to check against, so no item is removed.
     */
    private static void removeUnknownResultItems(BusinessQuery businessQuery) {
        BusinessModel businessModel = businessQuery.getBusinessModel();
        if (businessModel == null) {
            return;
        }
        List unknown = new ArrayList();
        // The walk runs over a copy of the result items, so it does not depend on the query's own
        // list.
        for (Iterator it = new ArrayList(businessQuery.getResultItems()).iterator(); it.hasNext(); ) {
            DataItem dataItem = (DataItem) it.next();
            try {
                if (businessModel.getBusinessItemByID(dataItem.getID()) == null) {
                    unknown.add(dataItem);
                }
            } catch (MetadataException e) {
                // An item whose lookup fails is treated as unknown and removed, as is one the
                // model no longer has.
                unknown.add(dataItem);
            }
        }
        if (!unknown.isEmpty()) {
            try {
                businessQuery.removeResultItems(unknown);
            } catch (MetadataException e) {
                // A failed removal is logged and the query keeps all its result items.
                LoggerRepository.getLogger(BusinessQueryAdapterUtil.class.getName(), null)
                        .error(e.getMessage(), e);
            }
        }
    }
}
