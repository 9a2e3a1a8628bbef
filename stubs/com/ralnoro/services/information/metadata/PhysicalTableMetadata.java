/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;
import java.util.List;

/** A table of the in-process metadata server. */
public class PhysicalTableMetadata extends Metadata implements PhysicalTableInterface {
    public PhysicalTableMetadata(Object entity) throws RemoteException {
        super(entity);
    }

    public List getColumns() throws RemoteException {
        return smart("Columns");
    }

    public String getIdentifier() throws RemoteException {
        return entity().getId();
    }

    public String getTableName() throws RemoteException {
        return entity().getAttribute("TableName");
    }

    public RelationalSchemaInterface getSchema() throws RemoteException {
        List schemas = smart("TablePackage");
        return schemas.isEmpty() ? null : (RelationalSchemaInterface) schemas.get(0);
    }

    public List getPropertySets() throws RemoteException {
        return smart("PropertySets");
    }
}
