package com.ralnoro.expressions.visuals;

import javax.swing.ListModel;

/**
 * The list of the operations (Operation) that a calculated item can use; null elements separate
 * groups of operations.
 */
public interface OperationListInterface extends ListModel {
}
