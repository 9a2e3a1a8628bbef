/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** An index of a table. */
public interface Index extends Root {
    default AssociationList getColumns() throws RemoteException, MdException {
        return getAssociation("Columns");
    }

    default CMetadata getTable() throws RemoteException, MdException {
        return (CMetadata) getAssociation("Table").first();
    }
}
