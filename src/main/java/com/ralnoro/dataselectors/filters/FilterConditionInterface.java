package com.ralnoro.dataselectors.filters;

import java.util.Locale;

/**
 * A condition that a filter test node applies to its filter item: its label, the native
 * condition object (a comparison operator, an expression class or a time condition), whether
 * that object is negated, and how many values it takes (-1 for a list).
 */
public interface FilterConditionInterface {

    Object getCondition();

    /**
     * The native object and this flag make the test together; the factory's general newTestNode
     * takes them as two arguments.
     */
    boolean isConditionObjectNegated();

    int getConditionArgumentCount();

    boolean isValueListAllowed();

    boolean isUserValueAllowed();

    String getConditionLabel();

    String getConditionMessageFormat();

    void setConditionMessageFormat(String format);

    void setLocale(Locale locale);

    Locale getLocale();
}
