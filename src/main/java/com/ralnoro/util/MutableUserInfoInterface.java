package com.ralnoro.util;

/**
 * User information that can be changed.
 */
public interface MutableUserInfoInterface extends UserInfoInterface {

    /**
     * Stores the value under the key.
     */
    void put(String key, Object value);

    Object remove(String key);
}
