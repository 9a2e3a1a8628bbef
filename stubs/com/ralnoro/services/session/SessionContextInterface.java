/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.session;

import com.ralnoro.services.user.UserContextInterface;
import java.rmi.RemoteException;

/** A user's session with the platform: a key, the user and attributes that services share. */
public interface SessionContextInterface extends java.rmi.Remote {
    String getEntityKey() throws RemoteException;

    UserContextInterface getUserContext() throws RemoteException;

    Object getAttribute(String name) throws RemoteException;
}
