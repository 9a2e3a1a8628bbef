/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** A level of a dimension. */
public interface Level extends Root {
    default int getLevelNumber() throws RemoteException {
        return MdObject.toInt(getAttribute("LevelNumber"));
    }

    default AssociationList getHierarchies() throws RemoteException, MdException {
        return getAssociation("Hierarchies");
    }

    default Dimension getOwningDimension() throws RemoteException, MdException {
        return (Dimension) getAssociation("Dimension").first();
    }

    default int getCardinality() throws RemoteException {
        return MdObject.toInt(getAttribute("Cardinality"));
    }

    default String getUniqueName() throws RemoteException {
        return getAttribute("UniqueName");
    }
}
