/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.connection.platform;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.impl.MdRepository;
import com.ralnoro.services.connection.ConnectionFactoryConfiguration;
import com.ralnoro.services.connection.Server;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import java.util.List;

/** A connection factory configuration for a logical server of the metadata repository. */
public class PlatformConnectionFactoryConfiguration extends ConnectionFactoryConfiguration {
    private final LogicalServerInterface logicalServer;
    private final Server server;

    private PlatformConnectionFactoryConfiguration(LogicalServerInterface logicalServer, Server server) {
        this.logicalServer = logicalServer;
        this.server = server;
    }

    public static PlatformConnectionFactoryConfiguration createFactoryConfiguration(LogicalServerInterface logicalServer,
            SessionContextInterface session) throws com.ralnoro.services.ServiceException, java.rmi.RemoteException {
        return new PlatformConnectionFactoryConfiguration(logicalServer,
                new Server(logicalServer.getClassIdentifier(), null, 0));
    }

    /** The server of the logical server of this name in the repository; null if there is none. */
    public static Server serverOf(String logicalServerName) {
        try {
            List found = MdRepository.getInstance().getObjects("LogicalServer", "Name", logicalServerName);
            return found.isEmpty() ? null
                    : new Server(((CMetadata) found.get(0)).getAttribute("ClassIdentifier"), null, 0);
        } catch (Exception e) {
            return null;
        }
    }

    public LogicalServerInterface getLogicalServer() {
        return logicalServer;
    }

    public Server getServer() {
        return server;
    }
}
