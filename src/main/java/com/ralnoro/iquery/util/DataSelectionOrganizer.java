package com.ralnoro.iquery.util;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Finds the queries that a data selection is built on: the queries used as its tables, the
 * members of set operations, and theirs in turn.
 */
public final class DataSelectionOrganizer {

    private DataSelectionOrganizer() {
    }

    /** Every subquery of the selection, at any depth, each once; not the selection itself. */
    public static Collection getAllSubqueries(DataSelection selection) throws MetadataException {
        // Subqueries are gathered depth-first, each followed by its own subqueries before its next
        // sibling.
        List out = new ArrayList();
        accumulateSubqueries(selection, out);
        return out;
    }

    private static void accumulateSubqueries(BusinessQuery query, List out) throws MetadataException {
        List direct = new ArrayList();
        // Set operation members go first, so they come ahead of the subqueries used as tables.
        if (query instanceof SetOperationDataSelection) {
            direct.addAll(((SetOperationDataSelection) query).getDataSelections());
        }
        for (Iterator it = query.getEffectiveDataSources().iterator(); it.hasNext();) {
            Object source = it.next();
            if (source instanceof DataSourceRelationalQuery) {
                direct.add(((DataSourceRelationalQuery) source).getBusinessQuery());
            }
        }
        for (Iterator it = direct.iterator(); it.hasNext();) {
            BusinessQuery subquery = (BusinessQuery) it.next();
            // A null, the query itself, or one already gathered is skipped. This keeps each entry
            // once and stops the recursion when queries refer to each other in a cycle.
            if (subquery != null && subquery != query && !out.contains(subquery)) {
                out.add(subquery);
                accumulateSubqueries(subquery, out);
            }
        }
    }
}
