/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.browse;

import java.rmi.RemoteException;

/** What a search result tells of itself. */
public interface BrowseMetadata extends java.rmi.Remote {
    String getReposId() throws RemoteException;

    /** The type of its smart object. */
    String getSmartType() throws RemoteException;
}
