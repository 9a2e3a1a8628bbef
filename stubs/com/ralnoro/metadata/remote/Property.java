/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** A named property with a default value. */
public interface Property extends Root {
    default String getPropertyName() throws RemoteException {
        return getAttribute("PropertyName");
    }

    default String getDefaultValue() throws RemoteException {
        return getAttribute("DefaultValue");
    }
}
