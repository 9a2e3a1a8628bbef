/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** A column of a table. */
public interface Column extends Root {
    default String getColumnName() throws RemoteException {
        return getAttribute("ColumnName");
    }

    default int getColumnLength() throws RemoteException {
        return MdObject.toInt(getAttribute("ColumnLength"));
    }

    default String getSASColumnName() throws RemoteException {
        return getAttribute("SASColumnName");
    }

    default String getSASColumnType() throws RemoteException {
        return getAttribute("SASColumnType");
    }

    default int getSASColumnLength() throws RemoteException {
        return MdObject.toInt(getAttribute("SASColumnLength"));
    }

    default String getSASFormat() throws RemoteException {
        return getAttribute("SASFormat");
    }

    default AssociationList getIndexes() throws RemoteException, MdException {
        return getAssociation("Indexes");
    }

    default AssociationList getKeys() throws RemoteException, MdException {
        return getAssociation("Keys");
    }

    default CMetadata getTable() throws RemoteException, MdException {
        return (CMetadata) getAssociation("Table").first();
    }
}
