/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** An application server: its logical servers and the libraries deployed on it. */
public interface ServerContext extends Root {
    default AssociationList getUsingComponents() throws RemoteException, MdException {
        return getAssociation("UsingComponents");
    }

    default AssociationList getDataPackages() throws RemoteException, MdException {
        return getAssociation("DataPackages");
    }
}
