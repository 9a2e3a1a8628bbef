package com.ralnoro.dataselectors.filters;

/**
 * The model of a filter definition: a label and description and the filter list editor of
 * its conditions.
 */
public interface SimpleFilterDefinitionModelInterface {

    SimpleFilterListEditorModelInterface getFilterListEditorModel();

    String getFilterLabel();

    void setFilterLabel(String label);

    String getFilterDescription();

    void setFilterDescription(String description);

    /**
     * Writes the conditions, then the label and description; false when any step fails.
     */
    boolean commitChanges();

    Object getRootFilterObject();
}
