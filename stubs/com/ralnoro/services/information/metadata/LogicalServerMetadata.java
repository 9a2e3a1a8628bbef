/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;
import java.util.List;

/** A logical server of the in-process metadata server. */
public class LogicalServerMetadata extends Metadata implements LogicalServerInterface {
    public LogicalServerMetadata(Object entity) throws RemoteException {
        super(entity);
    }

    public String getClassIdentifier() throws RemoteException {
        return entity().getAttribute("ClassIdentifier");
    }

    /** The server contexts that the logical server belongs to. */
    public List getServed() throws RemoteException {
        return smart("UsedByComponents");
    }
}
