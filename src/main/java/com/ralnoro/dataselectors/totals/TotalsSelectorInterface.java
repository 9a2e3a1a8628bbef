package com.ralnoro.dataselectors.totals;

/**
 * The model of a totals selector: whether column totals are shown, and whether the
 * values are read from the query or held by the selector.
 */
public interface TotalsSelectorInterface {

    /**
     * Sets whether the getters read their values from the query (true) or return the
     * values held by the selector (false).
     */
    public void valuesFromDataModel(boolean fromDataModel);

    /** @return true when the getters read their values from the query */
    public boolean valuesFromDataModel();

    /** @return true when column totals are shown */
    public boolean columnTotals();

    /** Sets whether column totals are shown. */
    public void columnTotals(boolean columnTotals);
}
