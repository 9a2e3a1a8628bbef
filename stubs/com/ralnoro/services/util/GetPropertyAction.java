/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.util;

/** Reads a system property with the caller's privileges. */
public class GetPropertyAction implements java.security.PrivilegedAction {
    private final String name;

    public GetPropertyAction(String name) {
        this.name = name;
    }

    public Object run() {
        return System.getProperty(name);
    }
}
