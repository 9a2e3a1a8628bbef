/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** A foreign key of a table. */
public interface ForeignKey extends Root {
    default CMetadata getTable() throws RemoteException, MdException {
        return (CMetadata) getAssociation("Table").first();
    }

    default UniqueKey getPartnerUniqueKey() throws RemoteException, MdException {
        return (UniqueKey) getAssociation("PartnerUniqueKey").first();
    }

    default AssociationList getKeyedColumns() throws RemoteException, MdException {
        return getAssociation("KeyedColumns");
    }
}
