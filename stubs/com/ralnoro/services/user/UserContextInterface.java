/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.user;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Locale;

/** A signed-in user: name, locale, session, and the repositories the user may use. */
public interface UserContextInterface extends java.rmi.Remote {
    String getName() throws RemoteException;

    String getUniqueId() throws RemoteException;

    Locale getLocale() throws ServiceException, RemoteException;

    SessionContextInterface getSessionContext() throws RemoteException;

    boolean isDestroyed() throws RemoteException;

    /** The metadata server that signed the user in. */
    ServerInterface getAuthServer() throws ServiceException, RemoteException;

    OMIRepositoryInterface getAuthRepository() throws ServiceException, RemoteException;

    List getRepositories() throws ServiceException, RemoteException;

    /** The repository of this name or id; null if there is none. */
    RepositoryInterface getRepository(String name) throws ServiceException, RemoteException;
}
