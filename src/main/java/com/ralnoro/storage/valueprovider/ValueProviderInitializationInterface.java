package com.ralnoro.storage.valueprovider;

import java.util.Map;

/**
 * A value provider that is set up from a map of options before it lists values.
 */
public interface ValueProviderInitializationInterface {

    void initialize(Map options);
}
