/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** A unique (or primary) key of a table. */
public interface UniqueKey extends Root {
    default int getIsPrimary() throws RemoteException {
        return MdObject.toInt(getAttribute("IsPrimary"));
    }

    default AssociationList getKeyedColumns() throws RemoteException, MdException {
        return getAssociation("KeyedColumns");
    }

    default CMetadata getTable() throws RemoteException, MdException {
        return (CMetadata) getAssociation("Table").first();
    }

    default AssociationList getForeignKeys() throws RemoteException, MdException {
        return getAssociation("ForeignKeys");
    }
}
