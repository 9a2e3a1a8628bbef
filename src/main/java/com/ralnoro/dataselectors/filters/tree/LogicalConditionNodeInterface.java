package com.ralnoro.dataselectors.filters.tree;

/**
 * TODO
 */
public interface LogicalConditionNodeInterface extends com.ralnoro.dataselectors.filters.FilterLogicBaseNodeInterface {
}
