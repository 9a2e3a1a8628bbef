/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASIOMCommon;

/** Narrows a server object to {@link IServerStatus}; null when the object does not offer that interface. */
public final class IServerStatusHelper {
    private IServerStatusHelper() {
    }

    public static String id() {
        return "IDL:SASIOMCommon/IServerStatus:1.0";
    }

    /**
     * Unlike the standard IDL-to-Java narrow, which throws BAD_PARAM on a mismatch, this stub
     * returns null.
     */
    public static IServerStatus narrow(org.omg.CORBA.Object obj) {
        return (obj instanceof IServerStatus) ? (IServerStatus) obj : null;
    }
}
