/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASMDX;

/** Narrows a server object to {@link IMDXServer}; null when the object does not offer that interface. */
public final class IMDXServerHelper {
    private IMDXServerHelper() {
    }

    public static String id() {
        return "IDL:SASMDX/IMDXServer:1.0";
    }

    /**
     * Unlike the standard IDL-to-Java narrow, which throws BAD_PARAM on a mismatch, this stub
     * returns null.
     */
    public static IMDXServer narrow(org.omg.CORBA.Object obj) {
        return (obj instanceof IMDXServer) ? (IMDXServer) obj : null;
    }
}
