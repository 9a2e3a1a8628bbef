/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** A hierarchy of a dimension. */
public interface Hierarchy extends Root {
    default String getAllMember() throws RemoteException {
        return getAttribute("AllMember");
    }

    default AssociationList getProperties() throws RemoteException, MdException {
        return getAssociation("Properties");
    }

    default AssociationList getLevels() throws RemoteException, MdException {
        return getAssociation("Levels");
    }

    default Dimension getOwningDimension() throws RemoteException, MdException {
        return (Dimension) getAssociation("Dimension").first();
    }

    default String getUniqueName() throws RemoteException {
        return getAttribute("UniqueName");
    }
}
