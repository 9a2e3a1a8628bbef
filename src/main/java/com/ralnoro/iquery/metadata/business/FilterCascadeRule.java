package com.ralnoro.iquery.metadata.business;

/**
 * A business rule of a model that cascades a prompt to a filter.
 */
public interface FilterCascadeRule extends BusinessRule, FilterCascadeInterface {

}
