/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Writes the statement that assigns a library on a compute server. */
public interface MdLibGenInterface {
    String genLibname(SASLibrary library) throws RemoteException, MdException;
}
