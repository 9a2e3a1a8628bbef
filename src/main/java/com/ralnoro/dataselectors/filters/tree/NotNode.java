package com.ralnoro.dataselectors.filters.tree;

/**
 * TODO
 */
public class NotNode extends com.ralnoro.dataselectors.filters.AbstractFilterLogicBaseNode implements NotNodeInterface {
}
