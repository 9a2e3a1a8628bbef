/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;
import java.rmi.RemoteException;
import java.util.List;

/** A repository of metadata, browsed as folders and smart objects. */
public interface RepositoryInterface extends java.rmi.Remote {
    /** The smart object of an entity key ("OMSOBJ:Type/id"); null if there is none. */
    MetadataInterface fetch(String entityKey) throws ServiceException, RemoteException;

    MetadataInterface fetch(String entityKey, boolean throwIfMissing) throws ServiceException, RemoteException;

    /** The smart objects that the filter selects. */
    List browseSearch(Filter filter) throws ServiceException, RemoteException;

    /** The base of the entity keys of this repository. */
    String getBase() throws RemoteException;

    List getRootFolders() throws ServiceException, RemoteException;

    /** A new object of the type, as a smart object; id is null for a new id. */
    MetadataInterface newMetadata(String id, String name, String type) throws ServiceException, RemoteException;
}
