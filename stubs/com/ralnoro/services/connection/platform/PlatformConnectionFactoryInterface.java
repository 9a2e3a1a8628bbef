/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.connection.platform;

import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionFactoryInterface;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.user.UserContextInterface;

/** A connection factory that connects as a signed-in user. */
public interface PlatformConnectionFactoryInterface extends ConnectionFactoryInterface {
    ConnectionInterface getConnection(UserContextInterface user) throws ConnectionFactoryException;
}
