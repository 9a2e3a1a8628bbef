package com.ralnoro.dataselectors.calculations.percent;

/**
 * One percent of total item as the percent calculations selector shows it: its id and
 * label, its numerator, and its denominator (a data item, or a denominator type: 0 a data
 * item, 1 grand total, 2 row total, 3 column total, 4 row subtotals, 5 column subtotals).
 */
public class FractionalItemInfo {

    /**
     * A null id marks an item the query does not have yet; commit adds such items.
     */
    private String id;
    private String label;
    private String numeratorId;
    private String numeratorLabel;
    private String denominatorId;
    private String denominatorLabel;
    /**
     * Defaults to 0, a data item named by denominatorId.
     */
    private int denominatorType;

    public FractionalItemInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getNumeratorId() {
        return numeratorId;
    }

    public void setNumeratorId(String numeratorId) {
        this.numeratorId = numeratorId;
    }

    public String getNumeratorLabel() {
        return numeratorLabel;
    }

    public void setNumeratorLabel(String numeratorLabel) {
        this.numeratorLabel = numeratorLabel;
    }

    public String getDenominatorId() {
        return denominatorId;
    }

    public void setDenominatorId(String denominatorId) {
        this.denominatorId = denominatorId;
    }

    public String getDenominatorLabel() {
        return denominatorLabel;
    }

    public void setDenominatorLabel(String denominatorLabel) {
        this.denominatorLabel = denominatorLabel;
    }

    public int getDenominatorType() {
        return denominatorType;
    }

    public void setDenominatorType(int denominatorType) {
        this.denominatorType = denominatorType;
    }

    /**
     * Gives the label, or null while none is set.
     */
    public String toString() {
        return label;
    }
}
