/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASIOMCommon;

/** Narrows a server object to {@link ISessionControl}; null when the object does not offer that interface. */
public final class ISessionControlHelper {
    private ISessionControlHelper() {
    }

    public static String id() {
        return "IDL:SASIOMCommon/ISessionControl:1.0";
    }

    /**
     * Unlike the standard IDL-to-Java narrow, which throws BAD_PARAM on a mismatch, this stub
     * returns null.
     */
    public static ISessionControl narrow(org.omg.CORBA.Object obj) {
        return (obj instanceof ISessionControl) ? (ISessionControl) obj : null;
    }
}
