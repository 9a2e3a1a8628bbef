/*
 * Stand-in of the host platform's servers (see README, stubs/): runs in this process.
 */
package com.ralnoro.iom.local;

import com.ralnoro.services.connection.Server;

/** Starts a session of the in-process server of a kind, by its class identifier. */
public final class LocalServers {
    private LocalServers() {
    }

    public static org.omg.CORBA.Object newServerObject(String classIdentifier) throws Exception {
        if (Server.CLASSID_WORKSPACE.equalsIgnoreCase(classIdentifier)) {
            return new Workspace();
        } else if (Server.CLASSID_OLAP.equalsIgnoreCase(classIdentifier)) {
            return new MDXServer();
        } else if (Server.CLASSID_METADATA.equalsIgnoreCase(classIdentifier)) {
            return new OMIServer();
        }
        throw new IllegalArgumentException("No server of class " + classIdentifier + " runs in this process.");
    }

    public static void close(org.omg.CORBA.Object object) {
        if (object instanceof Workspace) {
            ((Workspace) object).Close();
        }
    }
}
