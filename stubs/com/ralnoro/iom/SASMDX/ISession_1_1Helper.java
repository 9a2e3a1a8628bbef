/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASMDX;

/** Narrows a server object to {@link ISession_1_1}; null when the object does not offer that interface. */
public final class ISession_1_1Helper {
    private ISession_1_1Helper() {
    }

    public static String id() {
        return "IDL:SASMDX/ISession_1_1:1.0";
    }

    /**
     * Unlike the standard IDL-to-Java narrow, which throws BAD_PARAM on a mismatch, this stub
     * returns null.
     */
    public static ISession_1_1 narrow(org.omg.CORBA.Object obj) {
        return (obj instanceof ISession_1_1) ? (ISession_1_1) obj : null;
    }
}
