package com.ralnoro.iquery.execution;

import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;

import org.omg.CORBA.StringHolder;

/**
 * Marks a connection that is kept for the user's session and reused by its queries. Closing
 * the decorator leaves the connection open: the ConnectionRecycler closes the wrapped
 * connection when the session's connections are released.
 */
public class UserSessionConnectionDecorator implements ConnectionInterface {

    private final ConnectionInterface _component;

    /**
     * A null component makes getObject and generatePassword throw NullPointerException.
     */
    public UserSessionConnectionDecorator(ConnectionInterface component) {
        _component = component;
    }

    /** @return the connection wrapped */
    public ConnectionInterface getComponent() {
        // The way to reach the wrapped connection, such as for closing it when the session's
        // connections are released, since close() here does nothing.
        return _component;
    }

    /**
     * Passed straight to the wrapped connection.
     */
    public org.omg.CORBA.Object getObject() {
        return _component.getObject();
    }

    /** Keeps the session's connection open. */
    public void close() {
    }

    public void generatePassword(String userName, StringHolder password, StringHolder encodedPassword)
            throws ConnectionFactoryException {
        _component.generatePassword(userName, password, encodedPassword);
    }

    public String toString() {
        return "UserSessionConnectionDecorator[" + _component + "]";
    }
}
