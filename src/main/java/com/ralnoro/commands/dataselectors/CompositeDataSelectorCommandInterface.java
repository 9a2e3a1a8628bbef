package com.ralnoro.commands.dataselectors;

/**
 * A selector command made of component selector commands, each registered under a key.
 */
public interface CompositeDataSelectorCommandInterface {

    /**
     * Registers the component command under the key, replacing one already there.
     */
    void setComponentSelectorCommand(BaseSelectorCommand component, String key);

    /**
     * Returns the component command registered under the key, or null.
     */
    BaseSelectorCommand getComponentSelectorCommand(String key);
}
