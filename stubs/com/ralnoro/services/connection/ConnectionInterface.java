/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.connection;

import org.omg.CORBA.StringHolder;

/** A connection to a server: the server object it reaches, until it is closed. */
public interface ConnectionInterface {
    org.omg.CORBA.Object getObject();

    void close();

    /** A one-time password for the user on this server, in plain and in encoded form. */
    void generatePassword(String userName, StringHolder password, StringHolder encodedPassword)
            throws ConnectionFactoryException;
}
