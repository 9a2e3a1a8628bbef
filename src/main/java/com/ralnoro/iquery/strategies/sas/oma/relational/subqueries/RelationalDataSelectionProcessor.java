package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Processor of a relational query with subqueries: it gathers the data
 * selections that the query reads (relational query data sources, set
 * operation members), innermost first, so that the ones run as temp tables are
 * created before the queries that read them.
 */
public class RelationalDataSelectionProcessor extends DataSelectionProcessorAbstract {

    public RelationalDataSelectionProcessor(DataSelection dataSelection) {
        super(dataSelection);
    }

    public Collection populateMultipleDataSelections(DataSelection dataSelection) throws GenerationException {
        // The top-level selection is not in the list; only what it reads, directly or through
        // subqueries, is included.
        List subqueries = new ArrayList();
        collectSubqueries(dataSelection, subqueries);
        // This is a copy, so later changes to the returned list do not reach _allSubqueries.
        _allSubqueries = new ArrayList(subqueries);
        return subqueries;
    }

    private void collectSubqueries(DataSelection dataSelection, List subqueries) throws GenerationException {
        for (Iterator it = DropTableStatement.getReadSelections(dataSelection).iterator(); it.hasNext();) {
            DataSelection read = (DataSelection) it.next();
            // A selection is added only after everything it reads has been added. Example: if A
            // reads B and B reads C, the list is [C, B]. The contains check keeps a selection read
            // twice from being added twice, but it can stop a loop only after an add. The read
            // graph must therefore have no cycle.
            if (!subqueries.contains(read)) {
                collectSubqueries(read, subqueries);
                subqueries.add(read);
            }
        }
    }

    /**
     * Every item is needed after the query, except a fraction-of-total item whose numerator is
     * itself in the query (the fraction is computed from the numerator) and background items.
     */
    public boolean isNeededForPostProcess(DataSelection dataSelection, DataItem item, Role role)
            throws GenerationException {
        if (role == Role.BACKGROUND) {
            return false;
        }
        if (FractionOfTotalUtilImpl.isFractionOfTotalItem(item)) {
            // A null role means the numerator is not in the query, so the fraction cannot be
            // rebuilt after the query and must be kept.
            return FractionOfTotalUtilImpl.getNumeratorRoleInQuery(dataSelection, item) == null;
        }
        return true;
    }
}
