/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;
import java.util.List;

/** A server context of the in-process metadata server. */
public class ServerContextMetadata extends Metadata implements ServerContextInterface {
    public ServerContextMetadata(Object entity) throws RemoteException {
        super(entity);
    }

    public List getServers() throws RemoteException {
        return smart("UsingComponents");
    }
}
