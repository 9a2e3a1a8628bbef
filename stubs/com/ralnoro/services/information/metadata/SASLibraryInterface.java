/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;
import java.util.List;

/** A library of the compute server. */
public interface SASLibraryInterface extends RelationalSchemaInterface {
    String getLibref() throws ServiceException, RemoteException;

    String getEngine() throws ServiceException, RemoteException;

    boolean isPreassigned() throws ServiceException, RemoteException;

    boolean isDBMSLibname() throws ServiceException, RemoteException;

    List getWorkspaceServers() throws ServiceException, RemoteException;
}
