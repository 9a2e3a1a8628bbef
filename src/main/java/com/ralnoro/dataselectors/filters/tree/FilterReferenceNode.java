package com.ralnoro.dataselectors.filters.tree;

/**
 * TODO
 */
public class FilterReferenceNode extends com.ralnoro.dataselectors.filters.AbstractFilterLogicBaseNode {
}
