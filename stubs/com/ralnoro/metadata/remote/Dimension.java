/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** A dimension of a cube. */
public interface Dimension extends Root {
    default String getDimensionType() throws RemoteException {
        return getAttribute("DimensionType");
    }

    default AssociationList getHierarchies() throws RemoteException, MdException {
        return getAssociation("Hierarchies");
    }

    default AssociationList getLevels() throws RemoteException, MdException {
        return getAssociation("Levels");
    }

    default Cube getOwningCube() throws RemoteException, MdException {
        return (Cube) getAssociation("Cube").first();
    }

    default String getType() throws RemoteException {
        return getAttribute("Type");
    }

    default Hierarchy getDefaultHierarchy() throws RemoteException, MdException {
        return (Hierarchy) getAssociation("DefaultHierarchy").first();
    }
}
