/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.discovery;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;

/** Finds the services of this platform. */
public interface DiscoveryServiceInterface extends java.rmi.Remote {
    /** The first service that matches the template. */
    Object findService(ServiceTemplate template) throws ServiceException, RemoteException;
}
