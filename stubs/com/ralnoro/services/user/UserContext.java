/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.user;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.InformationService;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.information.MetadataServer;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.session.SessionContext;
import com.ralnoro.services.session.SessionContextInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A user signed in to the in-process metadata server. Sign-in is not checked here: the stand-in
 * has no user registry, and the user sees the one repository of the server.
 */
public class UserContext implements UserContextInterface, java.io.Serializable {
    private final String name;
    private final Locale locale;
    private final SessionContext session;
    private boolean destroyed;

    public UserContext(String name, Locale locale) {
        this.name = name;
        this.locale = locale;
        this.session = new SessionContext(this);
    }

    public static InformationServiceInterface getInformationService() {
        return InformationService.getInstance();
    }

    public String getName() {
        return name;
    }

    public String getUniqueId() {
        return session.getEntityKey() + "/" + name;
    }

    public Locale getLocale() {
        return locale;
    }

    public SessionContextInterface getSessionContext() {
        return session;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** Ends the session. */
    public void destroy() {
        destroyed = true;
    }

    public ServerInterface getAuthServer() throws ServiceException {
        return MetadataServer.getInstance(this);
    }

    public OMIRepositoryInterface getAuthRepository() throws ServiceException {
        return MetadataServer.getInstance(this);
    }

    public List getRepositories() throws ServiceException {
        return Collections.singletonList(getAuthRepository());
    }

    public RepositoryInterface getRepository(String name) throws ServiceException {
        MetadataServer server = MetadataServer.getInstance(this);
        return (name != null && (name.equals(server.getName()) || name.equals(server.getReposId())
                || name.equals(server.getEntityKey()))) ? server : null;
    }
}
