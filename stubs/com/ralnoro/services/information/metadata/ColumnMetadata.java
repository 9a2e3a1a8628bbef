/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;
import java.util.List;

/** A column of the in-process metadata server. */
public class ColumnMetadata extends Metadata implements ColumnInterface {
    public ColumnMetadata(Object entity) throws RemoteException {
        super(entity);
    }

    public ColumnAttributes getColumnAttributes() throws RemoteException {
        return new ColumnAttributes(entity());
    }
}
