/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information;

/** Whether a permission is granted, and the conditions that come with it. */
public class AuthResult implements java.io.Serializable {
    private final boolean authorized;
    private final String conditions;

    public AuthResult(boolean authorized, String conditions) {
        this.authorized = authorized;
        this.conditions = conditions;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public String getConditions() {
        return conditions;
    }
}
