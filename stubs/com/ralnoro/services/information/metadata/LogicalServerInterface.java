/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;
import java.util.List;

/** A logical server: the servers of one kind (workspace, OLAP, stored process) in a server context. */
public interface LogicalServerInterface extends MetadataInterface {
    String getClassIdentifier() throws ServiceException, RemoteException;

    List getServed() throws ServiceException, RemoteException;
}
