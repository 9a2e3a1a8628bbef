/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** A schema of a database. */
public interface DatabaseSchema extends Root {
    default AssociationList getTables() throws RemoteException, MdException {
        return getAssociation("Tables");
    }

    default AssociationList getDeployedComponents() throws RemoteException, MdException {
        return getAssociation("DeployedComponents");
    }
}
