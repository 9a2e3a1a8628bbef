/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.logging;

import com.ralnoro.services.session.SessionContextInterface;
import java.rmi.RemoteException;

/** The platform's log service: loggers by category. */
public interface LoggingServiceInterface extends java.rmi.Remote {
    LoggerInterface getLogger(String category) throws RemoteException;

    LoggerInterface getLogger(String category, SessionContextInterface session) throws RemoteException;
}
