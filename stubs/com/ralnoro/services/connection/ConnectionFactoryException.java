/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.connection;

/** A failure to make a connection to a server. */
public class ConnectionFactoryException extends com.ralnoro.services.ServiceException {
    public ConnectionFactoryException(String message) {
        super(message);
    }

    public ConnectionFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
