/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.connection.omr;

import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.services.connection.ConnectionFactoryConfiguration;
import com.ralnoro.services.connection.Server;

/**
 * A configuration for a logical server found through a metadata server connection; the server
 * is the one of that name in the in-process metadata repository.
 */
public class OMRConnectionFactoryConfiguration extends ConnectionFactoryConfiguration {
    private final Server server;

    public OMRConnectionFactoryConfiguration(IOMI omi, String repositoryId, String logicalServerName) {
        this.server = com.ralnoro.services.connection.platform.PlatformConnectionFactoryConfiguration
                .serverOf(logicalServerName);
    }

    public Server getServer() {
        return server;
    }
}
