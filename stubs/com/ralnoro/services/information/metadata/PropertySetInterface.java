/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;
import java.util.List;

/** A named set of properties of an object. */
public interface PropertySetInterface extends MetadataInterface {
    String getSetRole() throws ServiceException, RemoteException;

    List getObjectProperties() throws ServiceException, RemoteException;
}
