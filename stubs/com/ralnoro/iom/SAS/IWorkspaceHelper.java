/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SAS;

/** Narrows a server object to {@link IWorkspace}; null when the object does not offer that interface. */
public final class IWorkspaceHelper {
    private IWorkspaceHelper() {
    }

    public static String id() {
        return "IDL:SAS/IWorkspace:1.0";
    }

    /**
     * Unlike the standard IDL-to-Java narrow, which throws BAD_PARAM on a mismatch, this stub
     * returns null.
     */
    public static IWorkspace narrow(org.omg.CORBA.Object obj) {
        return (obj instanceof IWorkspace) ? (IWorkspace) obj : null;
    }
}
