package com.ralnoro.dataselectors.exceptionhighlighting;

import java.util.Locale;
import java.util.Map;

/**
 * The model of an exception highlighting selector: the rules, by id.
 */
public interface ExceptionHighlightingSelectorInterface {

    public boolean isOLAP();

    /** @return the rules, ids to rules, in the order they were added */
    public Map getRules();

    /**
     * Adds the rule under its id.
     */
    public void addRule(ExceptionHighlightingRuleInterface rule);

    public void removeRule(String id);

    /** @return the measures that rules can test, ids to labels */
    public Map getMeasureNames();

    public Locale getLocale();

    public void setLocale(Locale locale);
}
