/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;
import java.util.List;

/** A property of the in-process metadata server. */
public class PropertyMetadata extends Metadata implements PropertyInterface {
    public PropertyMetadata(Object entity) throws RemoteException {
        super(entity);
    }

    public String getName() throws RemoteException {
        String name = entity().getAttribute("PropertyName");
        return name != null ? name : entity().getName();
    }

    public String getValue() throws RemoteException {
        return entity().getAttribute("DefaultValue");
    }
}
