/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.events.broker;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;

/** The platform's event broker (none runs in this process; discovery does not find one). */
public interface EventBrokerServiceInterface extends java.rmi.Remote {
    /** Sends the serialized event and answers the reply. */
    String sendSyncEvent(String event) throws ServiceException, RemoteException;
}
