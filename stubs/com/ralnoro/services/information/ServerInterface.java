/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import java.rmi.RemoteException;
import java.util.List;

/** A server that holds metadata. */
public interface ServerInterface extends java.rmi.Remote {
    Object fetch(String entityKey) throws ServiceException, RemoteException;

    /** The object at the path; null if there is none. */
    MetadataInterface getObjectByPath(PathUrl path) throws ServiceException, RemoteException;

    List search(Filter filter) throws ServiceException, RemoteException;

    MetadataInterface factoryProcess(Object entity) throws ServiceException, RemoteException;

    /** Forgets changes made and not saved; there are none kept aside here. */
    void clearPendingChanges(boolean all) throws ServiceException, RemoteException;
}
