/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** A user id and password kept for a domain. */
public interface Login extends Root {
    default String getUserID() throws RemoteException {
        return getAttribute("UserID");
    }

    default String getPassword() throws RemoteException {
        return getAttribute("Password");
    }
}
