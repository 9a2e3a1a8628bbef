/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;
import java.util.List;

/** A stored process of the in-process metadata server. */
public class StoredProcessMetadata extends Metadata implements com.ralnoro.services.storedprocess.metadata.StoredProcessInterface {

    /** No stored process server runs in this process. */
    public com.ralnoro.services.storedprocess.StoredProcessInterface newServiceObject(
            com.ralnoro.services.session.SessionContextInterface session) throws com.ralnoro.services.ServiceException {
        throw new com.ralnoro.services.ServiceException("No stored process server runs in this process.");
    }
    public StoredProcessMetadata(Object entity) throws RemoteException {
        super(entity);
    }
}
