/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** A store of metadata objects with an identifier of its own. */
public interface MdObjectStore extends MdStore {
    String getIdentifier() throws RemoteException;

    void removeElementFromStore(Root object) throws RemoteException;
}
