package com.ralnoro.dataselectors.filters.tree;

/**
 * TODO
 */
public class LogicalConditionNode extends com.ralnoro.dataselectors.filters.AbstractFilterLogicBaseNode implements LogicalConditionNodeInterface {
}
