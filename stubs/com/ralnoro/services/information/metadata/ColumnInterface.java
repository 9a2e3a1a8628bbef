/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;
import java.util.List;

/** A column of a table. */
public interface ColumnInterface extends MetadataInterface {
    ColumnAttributes getColumnAttributes() throws ServiceException, RemoteException;
}
