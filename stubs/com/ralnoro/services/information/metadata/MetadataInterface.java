/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;
import com.ralnoro.util.UsageVersion;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;

/** A smart object: a metadata server object as the platform's services hand it out. */
public interface MetadataInterface extends java.rmi.Remote {
    int STATE_ALIVE = 1;
    int STATE_DELETED = 3;

    String getName() throws RemoteException;

    String getDescription() throws RemoteException;

    /** The kind of object: its public type when it has one (tables are "Table", folders "Folder"), else its metadata type. */
    String getType() throws RemoteException;

    String getReposId() throws RemoteException;

    /** "OMSOBJ:Type/id". */
    String getEntityKey() throws RemoteException;

    /** The metadata server object behind this one. */
    Object getRepositoryEntity() throws RemoteException;

    Date getModifyDate() throws RemoteException;

    PathUrl getPathUrl() throws ServiceException, RemoteException;

    /** The prompts the object owns. */
    List getPrompts() throws ServiceException, RemoteException;

    UsageVersion getUsageVersion() throws RemoteException;

    boolean isCompatible() throws RemoteException;

    /** STATE_ALIVE, or STATE_DELETED once the object is gone from the server. */
    int getState() throws RemoteException;

    boolean isObjectAlive() throws RemoteException;

    boolean isAuthorized(String permission) throws ServiceException, RemoteException;

    void delete() throws ServiceException, RemoteException;
}
