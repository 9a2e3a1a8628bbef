/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata.prompt;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.user.UserContextInterface;
import java.rmi.RemoteException;

/** Reads shared prompt definitions kept in folders. */
public class PromptsPersistUtil {
    private PromptsPersistUtil() {
    }

    /** The prompt at the path; fails when there is none. */
    public static MetadataInterface getDefinitionFromFolder(PathUrl path, UserContextInterface user)
            throws ServiceException, RemoteException {
        MetadataInterface found = user.getAuthServer().getObjectByPath(path);
        if (found == null) {
            throw new ServiceException("No prompt at " + path);
        }
        return found;
    }
}
