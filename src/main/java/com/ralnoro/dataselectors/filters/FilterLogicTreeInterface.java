package com.ralnoro.dataselectors.filters;

import javax.swing.tree.TreeModel;

/**
 * A tree of filter logic nodes.
 */
public interface FilterLogicTreeInterface extends TreeModel {

    /**
     * False when the filter the tree was read from is read-only.
     */
    boolean isModifiable();
}
