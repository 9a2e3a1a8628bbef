/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.connection;

/** A server reached through the platform's bridge protocol. */
public class BridgeServer extends Server {
    public BridgeServer(String classIdentifier, String host, int port) {
        super(classIdentifier, host, port);
    }
}
