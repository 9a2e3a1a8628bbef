package com.ralnoro.dataselectors.filters.tree;

/**
 * TODO
 */
public interface NotNodeInterface extends com.ralnoro.dataselectors.filters.FilterLogicBaseNodeInterface {
}
