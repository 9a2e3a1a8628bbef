package com.ralnoro.entities;

import java.rmi.RemoteException;

/**
 * An entity whose attributes can be changed: its group of descriptors, and removing them all.
 */
public interface EntityInterface extends RemoteEntityInterface {

    /**
     * Every call may go over RMI, hence RemoteException.
     */
    AttributeGroupInterface getAttributeGroup() throws RemoteException;

    /** Removes all attributes and their values. */
    void removeAllAttributes() throws RemoteException;
}
