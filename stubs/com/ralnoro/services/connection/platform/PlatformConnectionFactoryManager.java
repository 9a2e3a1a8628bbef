/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.connection.platform;

import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionFactoryManager;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.connection.Server;
import com.ralnoro.services.user.UserContextInterface;

/** Hands out the connection factory of a logical server. */
public class PlatformConnectionFactoryManager {
    private PlatformConnectionFactoryManager() {
    }

    public static PlatformConnectionFactoryInterface getPlatformConnectionFactory(
            PlatformConnectionFactoryConfiguration config) throws ConnectionFactoryException {
        final Server server = config.getServer();
        return new PlatformConnectionFactoryInterface() {
            // Each getConnection here ignores the user and credentials and opens a new in-process
            // session, while a platform factory connects as that user.
            public ConnectionInterface getConnection(UserContextInterface user) throws ConnectionFactoryException {
                return ConnectionFactoryManager.connect(server);
            }

            public ConnectionInterface getConnection(String userName, String password) throws ConnectionFactoryException {
                return ConnectionFactoryManager.connect(server);
            }

            public ConnectionInterface getConnection(String userName, String password, String domain)
                    throws ConnectionFactoryException {
                return ConnectionFactoryManager.connect(server);
            }
        };
    }
}
