/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Text stored as a string on the metadata server. */
public interface TextStore extends Text {
    default String getStoredText() throws RemoteException {
        return getAttribute("StoredText");
    }

    default void setStoredText(String value) throws RemoteException {
        setAttribute("StoredText", value);
    }
}
