package com.ralnoro.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * User information kept in a map (for prompt definitions and prompt values that carry it).
 */
public class UserInfo implements MutableUserInfoInterface, Serializable {

    private static final long serialVersionUID = 1L;

    private final Map values = new HashMap();

    public UserInfo() {
    }

    /** A user info with the entries of the other one. */
    public UserInfo(UserInfo other) {
        values.putAll(other.values);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object remove(String key) {
        return values.remove(key);
    }

    public String toString() {
        return values.toString();
    }
}
