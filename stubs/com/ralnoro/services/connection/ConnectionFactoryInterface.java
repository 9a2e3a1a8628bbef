/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.connection;

/** Makes connections to the server of its configuration. */
public interface ConnectionFactoryInterface {
    ConnectionInterface getConnection(String userName, String password) throws ConnectionFactoryException;

    ConnectionInterface getConnection(String userName, String password, String domain)
            throws ConnectionFactoryException;
}
