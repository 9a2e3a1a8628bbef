/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.connection;

/** What a connection factory connects to. */
public abstract class ConnectionFactoryConfiguration implements java.io.Serializable {
    /** The server to connect to. */
    public abstract Server getServer();
}
