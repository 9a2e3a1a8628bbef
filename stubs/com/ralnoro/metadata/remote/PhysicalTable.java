/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** A table of a library. */
public interface PhysicalTable extends Root {
    default String getTableName() throws RemoteException {
        return getAttribute("TableName");
    }

    default String getSASTableName() throws RemoteException {
        return getAttribute("SASTableName");
    }

    default AssociationList getColumns() throws RemoteException, MdException {
        return getAssociation("Columns");
    }

    default AssociationList getUniqueKeys() throws RemoteException, MdException {
        return getAssociation("UniqueKeys");
    }

    default AssociationList getForeignKeys() throws RemoteException, MdException {
        return getAssociation("ForeignKeys");
    }

    default AssociationList getIndexes() throws RemoteException, MdException {
        return getAssociation("Indexes");
    }

    default CMetadata getTablePackage() throws RemoteException, MdException {
        return (CMetadata) getAssociation("TablePackage").first();
    }
}
