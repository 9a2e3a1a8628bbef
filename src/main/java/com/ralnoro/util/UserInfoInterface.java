package com.ralnoro.util;

/**
 * Named values that a user or program attached to an object.
 */
public interface UserInfoInterface {

    Object get(String key);

    /**
     * In UserInfo this is also true for a key holding null, which get cannot tell from an absent
     * key.
     */
    boolean contains(String key);
}
