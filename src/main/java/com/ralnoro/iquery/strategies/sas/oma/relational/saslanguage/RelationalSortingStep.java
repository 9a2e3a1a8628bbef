package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;

import java.util.Iterator;

/**
 * The sort of a relational query done after the SQL, when post-processing steps
 * (totals, fractions of totals) rebuild the result table and lose the order.
 */
public class RelationalSortingStep {

    private RelationalSortingStep() {
    }

    public static boolean isSortingStepNeeded(DataSelection dataSelection) throws GenerationException {
        boolean sorted = false;
        for (Iterator it = dataSelection.getEffectiveSortOrderPrecedence().iterator(); it.hasNext();) {
            DataItemActionType direction = ((DataItem) it.next()).getSortDirection();
            if (direction != null && direction != DataItemActionType.SORT_NONE) {
                sorted = true;
            }
        }
        return sorted && FractionOfTotalUtilImpl.checkGrandTotalComparisonItems(dataSelection);
    }
}
