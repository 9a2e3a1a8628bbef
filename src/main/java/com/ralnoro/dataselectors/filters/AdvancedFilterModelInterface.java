package com.ralnoro.dataselectors.filters;

/**
 * The model of the advanced filter selector: a filter list editor whose test nodes form a
 * logic tree (AND, OR, NOT, groups), for relational or OLAP queries.
 */
public interface AdvancedFilterModelInterface extends SimpleFilterListEditorModelInterface {

    SimpleFilterLogicTreeInterface getSelectionTree();

    boolean isOLAP();

    boolean isValidFilter(FilterLogicTestNodeInterface testNode);

    String getFilterLabel();

    void setFilterLabel(String label);

    String getFilterDescription();

    void setFilterDescription(String description);

    FilterObjectFactoryInterface getFilterObjectFactory();
}
