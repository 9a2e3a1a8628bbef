package com.ralnoro.dataselectors;

/**
 * A selector made of several selectors, each under a key.
 */
public interface CompositeSelectorInterface extends DataSelectorInterface {

    /** @return the component selector under the key, or null */
    public DataSelectorInterface getComponentSelector(String key);
}
