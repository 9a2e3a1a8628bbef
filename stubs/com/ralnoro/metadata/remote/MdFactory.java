/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Makes the helpers that work on a metadata server. */
public interface MdFactory extends java.rmi.Remote {
    MdOMIUtil getOMIUtil() throws RemoteException;
}
