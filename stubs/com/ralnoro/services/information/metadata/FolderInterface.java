/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryInterface;
import java.rmi.RemoteException;
import java.util.List;

/** A folder of a repository. */
public interface FolderInterface extends MetadataInterface {
    List getSubfolders() throws ServiceException, RemoteException;

    /** The objects in the folder that are not folders. */
    List getItems() throws ServiceException, RemoteException;

    /** The item of this name whose type starts with type; null if there is none. */
    MetadataInterface getItemByType(String name, String type) throws ServiceException, RemoteException;

    void addItem(MetadataInterface item) throws ServiceException, RemoteException;

    RepositoryInterface getRepository() throws RemoteException;
}
