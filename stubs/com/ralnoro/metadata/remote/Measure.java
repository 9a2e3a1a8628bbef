/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** A measure of a cube. */
public interface Measure extends Root {
    default String getSASFormat() throws RemoteException {
        return getAttribute("SASFormat");
    }

    default Cube getOwningCube() throws RemoteException, MdException {
        return (Cube) getAssociation("Cube").first();
    }

    default String getUniqueName() throws RemoteException {
        return getAttribute("UniqueName");
    }
}
