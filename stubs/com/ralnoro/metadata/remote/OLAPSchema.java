/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** A schema of the OLAP server: the cubes that it serves. */
public interface OLAPSchema extends Root {
    default AssociationList getCubes() throws RemoteException, MdException {
        return getAssociation("Cubes");
    }

    default AssociationList getDeployedComponents() throws RemoteException, MdException {
        return getAssociation("DeployedComponents");
    }
}
