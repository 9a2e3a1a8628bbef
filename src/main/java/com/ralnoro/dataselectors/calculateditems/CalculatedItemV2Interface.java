package com.ralnoro.dataselectors.calculateditems;

import com.ralnoro.expressions.visuals.DataSourceTreeInterface;

import java.util.Locale;
import java.util.Map;

/**
 * A calculated item that may also be time based: a time function (see {@link TimeFunctions})
 * applied to a measure, with a base period for cumulative functions.
 */
public interface CalculatedItemV2Interface extends CalculatedItemInterface {

    /**
     * The shown names that setTimeFunction accepts depend on this locale.
     */
    public void setLocale(Locale locale);

    public Locale getLocale();

    /**
     * A name from TimeFunctions.FUNCTIONS, or text that TimeFunctions does not know.
     */
    public String getTimeFunction();

    /** Sets the time function, by its name or its shown name. */
    public void setTimeFunction(String function);

    public boolean isTimeBasedItem();

    /** @return the measure's data item of a time based item */
    public Object getMeasureExpression();

    /** Sets the measure, as a data item or as an expression text naming its label. */
    public void setMeasureExpression(Object measureExpression);

    /**
     * Only cumulative functions use the base period.
     */
    public String getBasePeriod();

    public void setBasePeriod(String basePeriod);

    /** @return the readable text of the time based calculation */
    public String getExpressionAreaString();

    /** @return the measures' labels to their names */
    public Map getMeasureNameMap();

    /** @return the levels' labels to their names */
    public Map getLevelNameMap(boolean includeHierarchyName);

    public DataSourceTreeInterface getPhysicalDataSourceTree();

    public DataSourceTreeInterface getBusinessDataSourceTree();

    public DataSourceTreeInterface getPromptDataSourceTree();
}
