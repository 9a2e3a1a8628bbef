/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.connection;

import com.ralnoro.iom.local.LocalServers;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import org.omg.CORBA.StringHolder;

/**
 * Hands out the connection factory of a configuration. The servers of this process are the
 * in-process stand-ins: each connection reaches a new session of the server of its kind.
 */
public class ConnectionFactoryManager {
    public ConnectionFactoryInterface getFactory(ConnectionFactoryConfiguration config) throws ConnectionFactoryException {
        return getConnectionFactory(config);
    }

    public static ConnectionFactoryInterface getConnectionFactory(ConnectionFactoryConfiguration config)
            throws ConnectionFactoryException {
        final Server server = config.getServer();
        if (server == null) {
            throw new ConnectionFactoryException("The configuration names no server.");
        }
        return new ConnectionFactoryInterface() {
            public ConnectionInterface getConnection(String userName, String password) throws ConnectionFactoryException {
                return getConnection(userName, password, null);
            }

            // The user name, password and domain are ignored in this stub, so any credentials
            // connect, while a platform connection factory signs in with them.
            public ConnectionInterface getConnection(String userName, String password, String domain)
                    throws ConnectionFactoryException {
                return connect(server);
            }
        };
    }

    /** A connection to a new session of the in-process server of the server's kind. */
    public static ConnectionInterface connect(Server server) throws ConnectionFactoryException {
        final org.omg.CORBA.Object object;
        try {
            object = LocalServers.newServerObject(server.getClassIdentifier());
        } catch (Exception e) {
            throw new ConnectionFactoryException("Cannot connect to " + server, e);
        }
        return new ConnectionInterface() {
            private boolean closed;

            public org.omg.CORBA.Object getObject() {
                return object;
            }

            public synchronized void close() {
                if (!closed) {
                    closed = true;
                    LocalServers.close(object);
                }
            }

            public void generatePassword(String userName, StringHolder password, StringHolder encoded)
                    throws ConnectionFactoryException {
                byte[] random = new byte[12];
                new SecureRandom().nextBytes(random);
                password.value = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(random);
                try {
                    byte[] digest = MessageDigest.getInstance("SHA-256")
                            .digest((userName + ":" + password.value).getBytes(StandardCharsets.UTF_8));
                    encoded.value = "{SHA256}" + java.util.Base64.getEncoder().encodeToString(digest);
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new ConnectionFactoryException("Cannot encode the password", e);
                }
            }

            public String toString() {
                return "Connection to " + server;
            }
        };
    }
}
