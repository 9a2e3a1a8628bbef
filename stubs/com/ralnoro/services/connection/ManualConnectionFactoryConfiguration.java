/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.connection;

/** A connection factory configuration for a server given by hand. */
public class ManualConnectionFactoryConfiguration extends ConnectionFactoryConfiguration {
    private final Server server;

    public ManualConnectionFactoryConfiguration(Server server) {
        this.server = server;
    }

    public Server getServer() {
        return server;
    }
}
