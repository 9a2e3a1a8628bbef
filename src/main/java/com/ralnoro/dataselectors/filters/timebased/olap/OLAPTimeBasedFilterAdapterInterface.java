package com.ralnoro.dataselectors.filters.timebased.olap;

import com.ralnoro.dataselectors.filters.timebased.TimeBasedFilterAdapterInterface;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The model of the OLAP time-based filter selector: which periods to show (a range, the first
 * or last N periods, parallel periods ...), read from the filter expression or step and
 * written back by the command.
 */
public interface OLAPTimeBasedFilterAdapterInterface extends TimeBasedFilterAdapterInterface {

    void setLocale(Locale locale);

    Locale getLocale();

    Map commit();

    void setFilterExpression(Object filterExpr);

    Object getFilterExpression();

    void setFilterStep(Object step);

    List getPeriodTypes();

    String getPeriodType();

    void setPeriodType(String value);

    /**
     * Unlike getPeriodType(), this returns an int for the unique name of a period.
     */
    int getPeriodType(String uniquePeriodName);

    /**
     * The formatter treats "NPERIODS" as the N-periods option and every other value as a range.
     */
    String getShowOption();

    void setShowOption(String value);

    List getShowOptionsList();

    /**
     * The number is kept as a string, and the formatter writes it unchanged.
     */
    String getNumberOfPeriods();

    void setNumberOfPeriods(String value);

    String getSelectOption();

    void setSelectOption(String value);

    List getSelectOptionsList();

    String getStartingPeriodOption();

    void setStartingPeriodOption(String value);

    String getEndingPeriodOption();

    void setEndingPeriodOption(String value);

    String getSelectedStartingPeriod();

    String getSelectedStartingPeriodLabel();

    String getSelectedEndingPeriodLabel();

    /** The period type in words, plural, for the N periods text. */
    String getLocalizedNPeriodsLabelParameter();

    void setSelectedStartingPeriod(String value);

    String getSelectedEndingPeriod();

    void setSelectedEndingPeriod(String value);

    String[] getSelectedPeriods();

    void setSelectedPeriods(String[] values);

    void setPanelVisible(boolean visible);

    boolean isPanelVisible();

    void resetValuesToDefault();

    void setModified(boolean modified);

    boolean isModified();

    /**
     * This is public with no checked exception, unlike Object.clone().
     */
    Object clone();
}
