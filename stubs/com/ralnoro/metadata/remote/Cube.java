/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** A cube of the OLAP server. */
public interface Cube extends Root {
    default String getCubeName() throws RemoteException {
        return getAttribute("CubeName");
    }

    default OLAPSchema getAssociatedOLAPSchema() throws RemoteException, MdException {
        return (OLAPSchema) getAssociation("OLAPSchema").first();
    }

    default AssociationList getDimensions() throws RemoteException, MdException {
        return getAssociation("Dimensions");
    }

    default AssociationList getMeasures() throws RemoteException, MdException {
        return getAssociation("Measures");
    }

    default OLAPSchema getOwningSchema() throws RemoteException, MdException {
        return (OLAPSchema) getAssociation("OLAPSchema").first();
    }
}
