package com.ralnoro.dataselectors.totals;

import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.Role;

/**
 * Base of the totals selector adapters: holds the query and the column totals flag, and
 * whether the getters read the query or the held values.
 */
public abstract class BaseTotalsSelectorAdapter implements TotalsSelectorInterface {

    /** The query whose totals are shown and changed. */
    protected BusinessQuery dataModel;
    /** Whether the getters read the query. */
    protected boolean valuesFromDataModel = true;
    /** Whether column totals are shown. */
    protected boolean columnTotals;

    /** @return the query of this adapter */
    public BusinessQuery dataModel() {
        return dataModel;
    }

    /** Sets the query of this adapter. */
    public void dataModel(BusinessQuery dataModel) {
        this.dataModel = dataModel;
    }

    public boolean valuesFromDataModel() {
        return valuesFromDataModel;
    }

    public void valuesFromDataModel(boolean fromDataModel) {
        // With false, columnTotals() returns the held value and leaves the query unread.
        this.valuesFromDataModel = fromDataModel;
    }

    /**
     * Are column totals shown. When values come from the query, the row total type is
     * read (the roles are reversed, as for the row totals): "ALLTOTAL" or "AXISTOTAL"
     * mean true.
     */
    public boolean columnTotals() {
        // While values come from the query, each call overwrites the held flag with what the query
        // says.
        if (valuesFromDataModel()) {
            // The query must return a non-null total type here.
            String role = dataModel().getTotalType(Role.ROW);
            // The match ignores case, so "allTotal" counts; every other type gives false.
            columnTotals(role.equalsIgnoreCase("ALLTOTAL") || role.equalsIgnoreCase("AXISTOTAL"));
        }
        return this.columnTotals;
    }

    public void columnTotals(boolean columnTotals) {
        this.columnTotals = columnTotals;
    }
}
