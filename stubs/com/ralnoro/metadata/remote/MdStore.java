/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Where the metadata objects that a client works with are kept. */
public interface MdStore extends java.rmi.Remote {
    MdFactory getFactory() throws RemoteException;
}
