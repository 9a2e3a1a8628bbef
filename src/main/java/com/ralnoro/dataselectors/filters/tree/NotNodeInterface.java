package com.ralnoro.dataselectors.filters.tree;

import com.ralnoro.dataselectors.filters.FilterLogicBaseNodeInterface;

/**
 * A node of a filter logic tree that negates its only child.
 */
public interface NotNodeInterface extends FilterLogicBaseNodeInterface {
}
