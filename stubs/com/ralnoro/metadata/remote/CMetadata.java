/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * An object of the metadata server. Its attributes and associations are read by name through
 * getAttribute and getAssociation; the typed interfaces name them for their callers.
 */
public interface CMetadata extends MdObjectBase {
    /** The id qualified by the repository: "A5EX0001.A5EX0001.PT000001"-like, unique on the server. */
    String getFQID() throws RemoteException;

    String getCMetadataType() throws RemoteException;

    void setName(String name) throws RemoteException;

    String getDesc() throws RemoteException;

    void setDesc(String desc) throws RemoteException;

    String getAttribute(String name) throws RemoteException;

    void setAttribute(String name, String value) throws RemoteException;

    /** The objects associated under name; a live list: what is added or removed is kept. */
    AssociationList getAssociation(String name) throws RemoteException;
}
