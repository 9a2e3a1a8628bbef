package com.ralnoro.dataselectors.calculations.percent;

import java.util.List;
import java.util.Map;

/**
 * The model of the percent calculations selector: the items the user has chosen, and the
 * commit that makes the query's percent of total items match them.
 */
public interface PercentCalculationsSelectorInterface {

    /**
     * The base adapter always answers false here.
     */
    public boolean isOLAP();

    /** @return the numerators, data item ids to labels */
    public Map getNumerators();

    /** @return the denominators, Integer types to labels */
    public Map getDenominators();

    /** Sets the percent of total items that the query is to have (FractionalItemInfo objects). */
    public void setFractionalItems(List items);

    /**
     * The base adapter gives the query's items until items are set.
     */
    public List getFractionalItems();

    /**
     * Makes the query's percent of total items match the chosen ones.
     * @return the event information; an exception that occurred is under "EXCEPTION_OCCURRED"
     */
    public Map commit();
}
