package com.ralnoro.expressions.visuals;

/**
 * The formatted values behind a node of a data source tree, for nodes that can show them.
 */
public interface FormattedValuesInterface {
}
