package com.ralnoro.entities;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * An entity, possibly kept on a server: named attributes with their descriptors and values.
 */
public interface RemoteEntityInterface extends Remote {

    /**
     * Every method declares RemoteException, as a java.rmi.Remote interface needs for remote
     * calls. Callers handle it even for entities kept in memory.
     */
    AttributeDescriptorInterface[] getAttributeDescriptors() throws RemoteException;

    /**
     * The descriptor of the attribute.
     * @throws java.util.NoSuchElementException when the entity has no such attribute
     */
    AttributeDescriptorInterface getAttributeDescriptor(String name) throws RemoteException;

    /**
     * The value of the attribute, or null when it has none.
     * @throws java.util.NoSuchElementException when the entity has no such attribute
     */
    Object getAttribute(String name) throws RemoteException;

    /** The value of the attribute as text, or the default when it has none. */
    String getStringAttribute(String name, String defaultValue) throws RemoteException;

    /**
     * Sets the value of the attribute.
     * @throws AttributeSetException when the entity has no such attribute or the value does not suit it
     */
    void setAttribute(String name, Object value) throws AttributeSetException, RemoteException;
}
