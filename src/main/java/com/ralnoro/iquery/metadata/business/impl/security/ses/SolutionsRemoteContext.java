package com.ralnoro.iquery.metadata.business.impl.security.ses;

import com.ralnoro.services.discovery.DiscoveryServiceInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;

/**
 * The user and session context by which the solutions service knows the user: its entity key
 * goes with each request in place of a user name and password.
 */
public class SolutionsRemoteContext {

    private final DiscoveryServiceInterface _discovery;
    private UserContextInterface _userContext;

    public SolutionsRemoteContext(DiscoveryServiceInterface discovery, UserContextInterface userContext) {
        _discovery = discovery;
        _userContext = userContext;
    }

    /** The entity key of the user's session; null once closed or when there is none. */
    public String getRemoteEntityKey() {
        // The key is read afresh on each call; a remote failure gives null instead of an
        // exception.
        try {
            SessionContextInterface session = _userContext == null ? null : _userContext.getSessionContext();
            return session == null ? null : session.getEntityKey();
        }
        catch (RemoteException e) {
            return null;
        }
    }

    /** Releases the context; the key is no longer handed out. */
    public void close() {
        // With the user context dropped, getRemoteEntityKey returns null from now on.
        _userContext = null;
    }

    public String toString() {
        return "SolutionsRemoteContext[" + _userContext + "]";
    }
}
