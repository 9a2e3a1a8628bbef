/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASIOMDefs;

/** Narrows a server object to {@link ConnectionPointContainer}; null when the object does not offer that interface. */
public final class ConnectionPointContainerHelper {
    private ConnectionPointContainerHelper() {
    }

    public static String id() {
        return "IDL:SASIOMDefs/ConnectionPointContainer:1.0";
    }

    /**
     * Unlike the standard IDL-to-Java narrow, which throws BAD_PARAM on a mismatch, this stub
     * returns null.
     */
    public static ConnectionPointContainer narrow(org.omg.CORBA.Object obj) {
        return (obj instanceof ConnectionPointContainer) ? (ConnectionPointContainer) obj : null;
    }
}
