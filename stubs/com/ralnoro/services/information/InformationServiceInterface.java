/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.user.UserContextInterface;
import java.rmi.RemoteException;

/** Finds objects on the servers that a user may use. */
public interface InformationServiceInterface extends java.rmi.Remote {
    Object getObjectByPath(UserContextInterface user, PathUrl path) throws ServiceException, RemoteException;
}
