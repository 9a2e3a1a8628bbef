package com.ralnoro.dataselectors.totals;

/**
 * The totals selector model of an OLAP query: totals and subtotals on both axes, the
 * totals position ("T" top/left, "B" bottom/right) and type ("U" cube values, "V"
 * visual values), and expanded totals.
 */
public interface OLAPTotalsSelectorInterface extends TotalsSelectorInterface {

    public boolean rowSubtotals();

    public void rowSubtotals(boolean rowSubtotals);

    public boolean rowTotals();

    public void rowTotals(boolean rowTotals);

    public boolean columnSubtotals();

    public void columnSubtotals(boolean columnSubtotals);

    public boolean isExpandedTotals();

    public void setExpandedTotals(boolean expanded);

    /**
     * One of the codes "T" or "B" from the class comment.
     */
    public String getTotalsPosition();

    public void setTotalsPosition(String position);

    /**
     * One of the codes "U" or "V" from the class comment.
     */
    public String getTotalsType();

    public void setTotalsType(String type);

    /** @return the bit mask of the total options that the percent of total items need */
    public int getAppliedPercentOfTotals();

    /** @return true when the held settings turn off totals that percent of total items need */
    public boolean isGoingToRemovePercentOfTotal();
}
