/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** A logical server: the servers of one kind in a server context. */
public interface LogicalServer extends Root {
    default String getClassIdentifier() throws RemoteException {
        return getAttribute("ClassIdentifier");
    }

    default AssociationList getServiceTypes() throws RemoteException, MdException {
        return getAssociation("ServiceTypes");
    }

    default AssociationList getSourceConnections() throws RemoteException, MdException {
        return getAssociation("SourceConnections");
    }

    default AssociationList getUsedByComponents() throws RemoteException, MdException {
        return getAssociation("UsedByComponents");
    }

    default AssociationList getUsingComponents() throws RemoteException, MdException {
        return getAssociation("UsingComponents");
    }
}
