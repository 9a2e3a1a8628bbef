package com.ralnoro.iquery.strategies.sas.oma;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Questions about fraction-of-total (percent of total) items: data items whose
 * expression divides a numerator item by a total.
 */
public class FractionOfTotalUtilImpl {

    /** Denominator type of a fraction of the grand total. */
    public static final int DENOMINATOR_GRAND_TOTAL = 1;

    private FractionOfTotalUtilImpl() {
    }

    public static boolean isFractionOfTotalItem(DataItem item) {
        // A null item gives false, so callers can pass getItem() results unchecked.
        return item != null && item.getExpression() instanceof FractionOfTotalExpression;
    }

    public static boolean isFractionOfGrandTotalItem(DataItem item) {
        // Only DENOMINATOR_GRAND_TOTAL counts here. Other denominator types are fractions of some
        // other total.
        return isFractionOfTotalItem(item)
                && ((FractionOfTotalExpression) item.getExpression()).getDenominatorType() == DENOMINATOR_GRAND_TOTAL;
    }

    /** The numerator item of a fraction-of-total item, or null for any other item. */
    public static DataItem getFractionOfTotalNumerator(DataItem item) {
        if (!isFractionOfTotalItem(item)) {
            return null;
        }
        ExpressionInterface numerator = ((FractionOfTotalExpression) item.getExpression()).getNumerator();
        // A numerator that is an expression but not a DataItem gives null, as for non-fraction
        // items.
        return (numerator instanceof DataItem) ? (DataItem) numerator : null;
    }

    /** The role of the item's numerator among the query's result items, or null when it has none. */
    public static Role getNumeratorRoleInQuery(DataSelection dataSelection, DataItem item) {
        DataItem numerator = getFractionOfTotalNumerator(item);
        if (numerator == null) {
            return null;
        }
        try {
            // A MetadataException from this lookup is swallowed and read as no role.
            return dataSelection.getResultItemRole(numerator);
        }
        catch (MetadataException e) {
            return null;
        }
    }

    /** The selected fraction-of-total items of the query, in selection order. */
    public static List getFractionOfTotalItems(DataSelection dataSelection) throws GenerationException {
        List items = new ArrayList();
        for (Iterator it = dataSelection.getSelectedItems().iterator(); it.hasNext();) {
            DataItem item = ((SelectedItem) it.next()).getItem();
            // An item selected twice is added twice.
            if (isFractionOfTotalItem(item)) {
                items.add(item);
            }
        }
        return items;
    }

    /** Whether some selected item is a fraction of the grand total. */
    public static boolean checkGrandTotalComparisonItems(DataSelection dataSelection) throws GenerationException {
        // Stops at the first match.
        for (Iterator it = dataSelection.getSelectedItems().iterator(); it.hasNext();) {
            if (isFractionOfGrandTotalItem(((SelectedItem) it.next()).getItem())) {
                return true;
            }
        }
        return false;
    }

    /** Whether a selected fraction-of-total item of the query has this item as its numerator. */
    public static boolean isUsedByFractionOfTotalInQuery(DataSelection dataSelection, DataItem item)
            throws GenerationException {
        for (Iterator it = getFractionOfTotalItems(dataSelection).iterator(); it.hasNext();) {
            // item must not be null because it is the receiver. A null numerator just gives false.
            if (item.equals(getFractionOfTotalNumerator((DataItem) it.next()))) {
                return true;
            }
        }
        return false;
    }
}
