/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;

/** A metadata server. */
public interface MetadataServerInterface extends ServerInterface {
    String getAuthorizations(String type, String identity, String resourceUri, String permissions)
            throws ServiceException, RemoteException;
}
