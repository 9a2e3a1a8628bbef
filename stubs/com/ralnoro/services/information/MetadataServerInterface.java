/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;

/** A metadata server. */
public interface MetadataServerInterface extends ServerInterface {
    /**
     * Rows of the identity-driven properties: for the type "getIdentityDrivenPropertyNames", a
     * name and a description each; for "getIdentityDrivenPropertyValues", of the properties named
     * (comma-separated) by resourceUri, the name, the identity, the value and "0" (or "1" when the
     * value is null).
     */
    String[][] getAuthorizations(String type, String identity, String resourceUri, String permissions)
            throws ServiceException, RemoteException;
}
