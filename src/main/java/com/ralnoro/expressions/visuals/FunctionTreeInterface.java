package com.ralnoro.expressions.visuals;

import javax.swing.tree.TreeModel;

/**
 * The tree of the functions that a calculated item can call: categories (FunctionNode) holding
 * functions (FunctionFormat).
 */
public interface FunctionTreeInterface extends TreeModel {
}
