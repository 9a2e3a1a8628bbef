/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** What every object of the metadata server answers: its id, its name and the store it is in. */
public interface MdObjectBase extends java.rmi.Remote {
    String getId() throws RemoteException;

    String getName() throws RemoteException;

    MdStore getObjectStore() throws RemoteException;
}
