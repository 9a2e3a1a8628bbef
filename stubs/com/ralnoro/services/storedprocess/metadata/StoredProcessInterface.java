/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.storedprocess.metadata;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.session.SessionContextInterface;
import java.rmi.RemoteException;

/** The metadata of a stored process. */
public interface StoredProcessInterface extends com.ralnoro.services.information.metadata.MetadataInterface {
    /** The stored process, ready to run in the session. */
    com.ralnoro.services.storedprocess.StoredProcessInterface newServiceObject(SessionContextInterface session)
            throws ServiceException, RemoteException;
}
