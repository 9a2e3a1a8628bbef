/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.storedprocess;

import com.ralnoro.entities.AttributeDescriptorInterface;
import java.rmi.RemoteException;

/** A stored process ready to run: its parameters. */
public interface StoredProcessInterface extends java.rmi.Remote {
    AttributeDescriptorInterface[] getParameters() throws RemoteException;
}
