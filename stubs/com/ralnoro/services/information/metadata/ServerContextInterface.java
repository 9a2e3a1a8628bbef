/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;
import java.util.List;

/** An application server context. */
public interface ServerContextInterface extends MetadataInterface {
    List getServers() throws ServiceException, RemoteException;
}
