package com.ralnoro.expressions.visuals;

/**
 * The data values behind a node of a data source tree, for nodes that can show them.
 */
public interface DataValuesInterface {
}
