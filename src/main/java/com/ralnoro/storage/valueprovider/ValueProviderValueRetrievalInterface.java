package com.ralnoro.storage.valueprovider;

/**
 * A value provider that also gives one value (a single value or a list) for the current user.
 */
public interface ValueProviderValueRetrievalInterface {

    /**
     * One value for the current user: a single object, or a list of them. Throws when the value
     * cannot be had.
     */
    Object getValue() throws ValueProviderException;
}
