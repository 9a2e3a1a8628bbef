package com.ralnoro.dataselectors.calculations.percent;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The data source of the percent calculations selector: the numerators and denominators
 * that can be chosen, the percent of total items of the query, and their changes.
 */
public interface PercentCalculationsSelectorDataSourceInterface {

    public boolean isOLAP();

    /** @return the numerators, data item ids to labels */
    public Map getNumerators();

    /** @return the denominators, Integer types to labels */
    public Map getDenominators();

    /** @return the percent of total items, as FractionalItemInfo objects */
    public List getFractionalItems();

    /**
     * The adapter's commit calls removeItem and updateItem for the query's items, then addItem for
     * new ones, then commit.
     */
    public void addItem(FractionalItemInfo item);

    public void removeItem(FractionalItemInfo item);

    /**
     * oldItem is the query's item; newItem carries the label it takes.
     */
    public void updateItem(FractionalItemInfo oldItem, FractionalItemInfo newItem);

    public void removeAllItems();

    /** Hands the changed query back to its provider. */
    public void commit();

    /**
     * The locale of the shown labels of numerators and denominators.
     */
    public void setLocale(Locale locale);

    public Locale getLocale();
}
