/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;
import java.util.List;

/** A property set of the in-process metadata server. */
public class PropertySetMetadata extends Metadata implements PropertySetInterface {
    public PropertySetMetadata(Object entity) throws RemoteException {
        super(entity);
    }

    public String getSetRole() throws RemoteException {
        return entity().getAttribute("SetRole");
    }

    public List getObjectProperties() throws RemoteException {
        return smart("SetProperties");
    }
}
