/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;
import java.util.List;

/** Requests on the metadata server as a whole. */
public interface MdOMIUtil extends java.rmi.Remote {
    /** The repositories of the server, as CMetadata objects of type RepositoryBase. */
    List getRepositories() throws RemoteException, MdException;
}
