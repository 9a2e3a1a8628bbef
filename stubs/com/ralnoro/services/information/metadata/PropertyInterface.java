/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;
import java.util.List;

/** A property: a name and a value. */
public interface PropertyInterface extends MetadataInterface {
    String getValue() throws ServiceException, RemoteException;
}
