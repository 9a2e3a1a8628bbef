package com.ralnoro.storage.valueprovider;

/**
 * A value provider that tells whether users may also type values that it does not list.
 */
public interface AllowUserValuesInterface {

    /**
     * True when values the provider does not list are still accepted.
     */
    boolean isAllowUserValues();
}
