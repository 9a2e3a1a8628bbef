package com.ralnoro.dataselectors.filters;

import com.ralnoro.storage.valueprovider.ValueProviderInterface;

/**
 * A filter model that gives a value provider to search the values of a test node.
 */
public interface SearchValueProviderModelInterface {

    ValueProviderInterface getValueProvider(FilterLogicTestNodeInterface testNode, int valueIndex);
}
