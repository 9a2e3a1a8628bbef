/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** The domain that a server's logins belong to. */
public interface AuthenticationDomain extends Root {
    default AssociationList getLogins() throws RemoteException, MdException {
        return getAssociation("Logins");
    }
}
