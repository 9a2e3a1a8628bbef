/*
 * Decides whether a relational result needs sorting after the SQL and writes the PROC SORT step
 * for it. isSortingStepNeeded is true only when some sort item has a real direction and the query
 * also has grand-total comparison items or is ranked. generate returns "" in every other case. It
 * builds the BY list from the items with a direction, in precedence order, and uses the
 * unformatted alias when the item's result is output both formatted and unformatted.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.sff.FFGeneration;

import java.util.Iterator;

/**
 * The sort of a relational query done after the SQL, when post-processing steps
 * (ranks, fractions of totals) rebuild the result table and lose the order.
 */
public class RelationalSortingStep {

    private RelationalSortingStep() {
    }

    /**
     * The loop does not stop at the first sorted item, but the result is the same: true once any
     * item has a direction that is neither null nor SORT_NONE.
     */
    public static boolean isSortingStepNeeded(DataSelection dataSelection) throws GenerationException {
        boolean sorted = false;
        for (Iterator it = dataSelection.getEffectiveSortOrderPrecedence().iterator(); it.hasNext();) {
            DataItemActionType direction = ((DataItem) it.next()).getSortDirection();
            if (direction != null && direction != DataItemActionType.SORT_NONE) {
                sorted = true;
            }
        }
        // A sort alone is not enough. The step is needed only when grand-total comparison items or
        // ranking are present, and those are checked only after the sort test.
        return sorted && (FractionOfTotalUtilImpl.checkGrandTotalComparisonItems(dataSelection)
                || DataRetrievalUtil.isModelRanked(dataSelection));
    }

    /**
     * PROC SORT of the table by the query's sort items, on the unformatted column of an item
     * whose result carries the formatted value; "" when no sort step is needed.
     */
    public static String generate(DataSelectionProcessorAbstract dsProcessor, DataSelection dataSelection,
            String tableName) throws GenerationException {
        // Since the check requires at least one sorted item, the BY list built below is never
        // empty.
        if (!isSortingStepNeeded(dataSelection)) {
            return "";
        }
        StringBuffer by = new StringBuffer();
        for (Iterator it = dataSelection.getEffectiveSortOrderPrecedence().iterator(); it.hasNext();) {
            DataItem item = (DataItem) it.next();
            DataItemActionType direction = item.getSortDirection();
            // Items with no direction are left out of BY, so they have no effect on the order.
            if (direction == null || direction == DataItemActionType.SORT_NONE) {
                continue;
            }
            // By default the item is sorted on its result set column.
            String column = item.getResultSetID();
            // The whole selected-item list is scanned without stopping, and a single match with
            // formatted and unformatted output is enough to switch to the unformatted alias.
            for (Iterator s = dataSelection.getSelectedItems().iterator(); s.hasNext();) {
                SelectedItem selected = (SelectedItem) s.next();
                if (selected.getItem() == item && FFGeneration.getFFSelectOutputType(dataSelection, selected)
                        == FFGeneration.OUTPUT_FORMATTED_AND_UNFORMATTED) {
                    column = FFGeneration.getUnformattedAlias(item);
                }
            }
            // A hierarchical descending sort is treated as a plain descending sort.
            boolean descending = direction == DataItemActionType.SORT_DESCENDING
                    || direction == DataItemActionType.SORT_HIERARCHICAL_DESCENDING;
            by.append(descending ? " descending " : " ").append(dsProcessor.generateIdentifier(column));
        }
        // For item A ascending and item B descending, by holds " A descending B", giving "BY A
        // descending B". Each name is first passed through generateIdentifier.
        return "\nPROC SORT data=" + tableName + ";\n\tBY" + by + ";\nrun;\n";
    }
}
