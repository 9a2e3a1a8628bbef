/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.user.UserContextInterface;
import java.rmi.RemoteException;
import java.util.List;

/** A repository of a metadata server. */
public interface OMIRepositoryInterface extends RepositoryInterface {
    MetadataServerInterface getServer() throws ServiceException, RemoteException;

    UserContextInterface getUserContext() throws RemoteException;

    String getDefaultRepositoryName() throws ServiceException, RemoteException;

    /** The smart object of a metadata server object. */
    MetadataInterface factoryProcess(Object entity) throws ServiceException, RemoteException;

    /** A new metadata server object of the type, with the name. */
    com.ralnoro.metadata.remote.Root createMetadata(String name, String type) throws ServiceException, RemoteException;

    void deleteEntities(List entities) throws ServiceException, RemoteException;

    boolean isUserAuthorizedInRepository(String permission) throws ServiceException, RemoteException;

    AuthResult isAuthorizedWithConditions(String identity, String resourceUri, String permission)
            throws ServiceException, RemoteException;

    /**
     * Rows of the identity-driven properties: for the type "getIdentityDrivenPropertyNames", a
     * name and a description each; for "getIdentityDrivenPropertyValues", of the properties named
     * (comma-separated) by resourceUri, the name, the identity, the value and "0" (or "1" when the
     * value is null).
     */
    String[][] getAuthorizations(String type, String identity, String resourceUri, String permissions)
            throws ServiceException, RemoteException;
}
