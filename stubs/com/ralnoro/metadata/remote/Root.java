/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** A metadata object that can carry extensions (name and value pairs set by applications). */
public interface Root extends CMetadata {
    default AssociationList getExtensions(boolean fetch) throws RemoteException, MdException {
        return getAssociation("Extensions");
    }

    default AssociationList getExtensions() throws RemoteException, MdException {
        return getAssociation("Extensions");
    }
}
