package com.ralnoro.iquery.strategies.sas.oma.sff;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.RelationalSortingStep;

import java.util.Iterator;

/**
 * Forced formatting: a formatted category of an aggregating query is grouped by
 * its formatted value, so its unformatted value comes from an extra column
 * (MIN of the raw value, aliased rsid_UNF) when the query returns unformatted
 * data for it or sorts on it.
 */
public class FFGeneration {

    public static final String UNFORMATTED_SUFFIX = "_UNF";

    /** Only the formatted column (the result set id) is returned. */
    public static final int OUTPUT_FORMATTED = 1;
    /** The formatted column and the unformatted column are both returned. */
    public static final int OUTPUT_FORMATTED_AND_UNFORMATTED = 2;
    /** The result set id carries the unformatted values, and the unformatted column is kept. */
    public static final int OUTPUT_UNFORMATTED_AND_KEPT = 3;
    /** The result set id carries the unformatted values. */
    public static final int OUTPUT_UNFORMATTED = 4;

    private FFGeneration() {
    }

    public static String getUnformattedAlias(DataItem item) {
        // For example, result set id "rsid3" gives "rsid3_UNF".
        return item.getResultSetID() + UNFORMATTED_SUFFIX;
    }

    /** The alias of the item's unformatted column, unique in the query as result set ids are. */
    public static String getUniqueAlias(DataItem item, DataSelection dataSelection) {
        return getUnformattedAlias(item);
    }

    /** Whether the item is grouped by its formatted value in this query. */
    public static boolean isForcedFormattingItem(DataItem item, DataSelection dataSelection) {
        // Aggregate items themselves are never grouped by format.
        if (item.getUsage() == DataItemActionType.USAGE_AGGREGATE) {
            return false;
        }
        String format = GenerationUtil.generateFormatOrNull(item);
        // A blank format counts as no format.
        if (format == null || format.trim().length() == 0) {
            return false;
        }
        // Forced formatting applies only when at least one selected item aggregates; otherwise
        // nothing groups the rows.
        for (Iterator it = dataSelection.getSelectedItems().iterator(); it.hasNext();) {
            if (((SelectedItem) it.next()).getItem().getUsage() == DataItemActionType.USAGE_AGGREGATE) {
                return true;
            }
        }
        return false;
    }

    private static boolean isUnformattedRequested(SelectedItem selectedItem, DataSelection dataSelection) {
        // Either the query-wide property or the selected item's own format type can ask for
        // unformatted data.
        return dataSelection.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA)
                || selectedItem.getFormatType() == 1;
    }

    private static boolean isSorted(DataItem item) {
        DataItemActionType direction = item.getSortDirection();
        // A null direction counts as unsorted.
        return direction != null && direction != DataItemActionType.SORT_NONE;
    }

    public static boolean isUnformattedDataNeededForItem(SelectedItem selectedItem, DataSelection dataSelection) {
        DataItem item = selectedItem.getItem();
        return isForcedFormattingItem(item, dataSelection)
                && (isUnformattedRequested(selectedItem, dataSelection) || isSorted(item));
    }

    public static boolean isUnformattedDataNeededForItem(DataItem item, DataSelection dataSelection) {
        for (Iterator it = dataSelection.getSelectedItems().iterator(); it.hasNext();) {
            SelectedItem selectedItem = (SelectedItem) it.next();
            // Items are matched by identity, and the first matching selected item decides. An item
            // that is not selected gives false.
            if (selectedItem.getItem() == item) {
                return isUnformattedDataNeededForItem(selectedItem, dataSelection);
            }
        }
        return false;
    }

    /** Which columns the outer select returns for the item (one of the OUTPUT_ constants). */
    public static int getFFSelectOutputType(DataSelection dataSelection, SelectedItem selectedItem)
            throws GenerationException {
        if (!isUnformattedDataNeededForItem(selectedItem, dataSelection)) {
            return OUTPUT_FORMATTED;
        }
        // Here the unformatted column is needed only for sorting, so both columns are returned.
        if (!isUnformattedRequested(selectedItem, dataSelection)) {
            return OUTPUT_FORMATTED_AND_UNFORMATTED;
        }
        // the unformatted column is kept only for the sort that follows the SQL
        return isSorted(selectedItem.getItem()) && RelationalSortingStep.isSortingStepNeeded(dataSelection)
                ? OUTPUT_UNFORMATTED_AND_KEPT : OUTPUT_UNFORMATTED;
    }

    /** Whether the query needs the two-level select of forced formatting. */
    public static boolean isFFSelectNeeded(DataSelection dataSelection) {
        // One item that needs unformatted data is enough to require the two-level select.
        for (Iterator it = dataSelection.getSelectedItems().iterator(); it.hasNext();) {
            if (isUnformattedDataNeededForItem((SelectedItem) it.next(), dataSelection)) {
                return true;
            }
        }
        return false;
    }
}
