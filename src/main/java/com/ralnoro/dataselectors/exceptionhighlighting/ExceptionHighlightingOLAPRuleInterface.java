package com.ralnoro.dataselectors.exceptionhighlighting;

/**
 * A rule of exception highlighting on an OLAP query, which may apply to some levels only.
 */
public interface ExceptionHighlightingOLAPRuleInterface extends ExceptionHighlightingRuleInterface {

    /** @return the name of the hierarchy selection the rule applies to */
    public String getApplyToSelectedIndex();

    /**
     * Sets the name of the hierarchy selection the rule applies to.
     */
    public void setApplyToSelectedIndex(String applyToSelectedIndex);

    /** @return the levels ("[dimension].[hierarchy].[level]") the rule applies to */
    public String[] getSelectedLevels();

    /**
     * Each level must be in the bracketed form that ExceptionHighlightingUtil splits into parts.
     */
    public void setSelectedLevels(String[] selectedLevels);
}
