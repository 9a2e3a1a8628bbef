/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** A name and value that an application sets on an object. */
public interface Extension extends Root {
    default String getValue() throws RemoteException {
        return getAttribute("Value");
    }
}
