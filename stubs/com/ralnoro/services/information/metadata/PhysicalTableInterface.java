/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;
import java.util.List;

/** A table of a library. */
public interface PhysicalTableInterface extends DataTableInterface {
    String getIdentifier() throws ServiceException, RemoteException;

    String getTableName() throws ServiceException, RemoteException;

    RelationalSchemaInterface getSchema() throws ServiceException, RemoteException;

    List getPropertySets() throws ServiceException, RemoteException;
}
