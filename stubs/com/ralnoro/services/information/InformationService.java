/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.user.UserContextInterface;
import java.rmi.RemoteException;

/** Finds objects on the in-process metadata server. */
public class InformationService implements InformationServiceInterface {
    private static final InformationService INSTANCE = new InformationService();

    public static InformationService getInstance() {
        return INSTANCE;
    }

    public Object getObjectByPath(UserContextInterface user, PathUrl path) throws ServiceException, RemoteException {
        return user.getAuthServer().getObjectByPath(path);
    }
}
