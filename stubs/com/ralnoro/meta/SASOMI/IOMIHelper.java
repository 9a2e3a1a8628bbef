/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.meta.SASOMI;

/** Narrows a server object to {@link IOMI}; null when the object does not offer that interface. */
public final class IOMIHelper {
    private IOMIHelper() {
    }

    public static String id() {
        return "IDL:SASOMI/IOMI:1.0";
    }

    public static IOMI narrow(org.omg.CORBA.Object obj) {
        // Gives null on a mismatch, unlike standard CORBA helpers, which throw BAD_PARAM.
        return (obj instanceof IOMI) ? (IOMI) obj : null;
    }
}
