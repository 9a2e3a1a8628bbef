/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** A directory of a host, such as the path of a library. */
public interface Directory extends Root {
    default String getDirectoryName() throws RemoteException {
        return getAttribute("DirectoryName");
    }
}
