package com.ralnoro.dataselectors.filters;

/**
 * The model of a filter definition edited with the advanced filter selector.
 */
public interface AdvancedFilterDefinitionModelInterface extends SimpleFilterDefinitionModelInterface {

    /**
     * True for an OLAP definition, false for a relational one.
     */
    boolean isOLAP();
}
