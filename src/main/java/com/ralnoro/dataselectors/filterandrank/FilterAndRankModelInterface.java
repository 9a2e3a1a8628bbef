package com.ralnoro.dataselectors.filterandrank;

import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.util.ChainedException;

import java.beans.PropertyChangeListener;
import java.util.Locale;

/**
 * The model of the filter and rank selector of an OLAP query: a filter or rank step on
 * the rows and on the columns, kept apart from the query until the changes are applied.
 */
public interface FilterAndRankModelInterface {

    /**
     * Adds a listener that is told of changes to the model's properties.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * Removes a listener added by addPropertyChangeListener.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener);

    /** @return the query whose steps are shown and changed */
    public Object getBusinessQuery();

    /**
     * Writes the held steps into the query.
     * @return true if the query changed
     */
    public boolean applyChanges() throws ChainedException;

    public TupleElementInterface getTupleElement();

    /**
     * Sets the tuple element that createFilterStep works on and whose axis getFilterAxis gives.
     */
    public void setTupleElement(TupleElementInterface element);

    /** @return the axis of the current tuple element */
    public FilterAxisEnum getFilterAxis() throws OLAPException;

    public String getTupleElementLabel();

    /** @return the step held for the axis, or null */
    public Object getStep(FilterAxisEnum role);

    /** @return the readable text of the step held for the axis, or null */
    public String getStepText(FilterAxisEnum role, Locale locale);

    /** @return true if the held step of the axis changed */
    public boolean setStep(Object step, FilterAxisEnum role);

    /** @return true if a held step of the axis was removed */
    public boolean clearStep(FilterAxisEnum role);

    /** @return true if both axes' steps could be removed */
    public boolean clearAllSteps();

    /** @return a filter step on the current tuple element, or null */
    public Object createFilterStep(FilterOperatorEnum operator, String value);

    /** @return a rank step, or null for values out of range */
    public Object createRankStep(RankOrderEnum rankOrder, int value, boolean includeTies, RankTypeEnum rankType);
}
