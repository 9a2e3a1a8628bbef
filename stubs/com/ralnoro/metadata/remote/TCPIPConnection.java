/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** How to reach a server over TCP/IP. */
public interface TCPIPConnection extends Root {
    default String getHostName() throws RemoteException {
        return getAttribute("HostName");
    }

    default String getPort() throws RemoteException {
        return getAttribute("Port");
    }

    default AuthenticationDomain getDomain() throws RemoteException, MdException {
        return (AuthenticationDomain) getAssociation("Domain").first();
    }
}
