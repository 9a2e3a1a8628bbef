package com.ralnoro.expressions.visuals;

import javax.swing.tree.TreeModel;

/**
 * The tree of data sources and their items (nodes of DataSourceNodeInterface) that a calculated
 * item can refer to.
 */
public interface DataSourceTreeInterface extends TreeModel {
}
