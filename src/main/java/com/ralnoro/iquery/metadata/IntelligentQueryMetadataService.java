/*
 * Reads the physical metadata that business models need from the repositories of a session: the
 * logical servers, the server properties of each server kind, and repository objects and
 * information maps by path. The service keeps no fields, so each call works only from the session
 * it is given. Every public method that can fail turns its failure into a MetadataException
 * through asMetadataException. getInformationMap builds on getMetadataInterface, and it passes
 * this service on to the map it creates.
 */
package com.ralnoro.iquery.metadata;

import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.SASOlapServer;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.services.information.DAVRepositoryInterface;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.browse.BrowseMetadata;
import com.ralnoro.services.information.metadata.LogicalServerFilter;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The metadata service over the repositories of the user's session: finds the servers that hold
 * tables and cubes, the properties of each kind of server, and information maps by path.
 */
public class IntelligentQueryMetadataService implements IntelligentQueryMetadataServiceInterface {

    /** The server properties ID of the OLAP server kind. */
    public static final String OLAP_SERVER_PROPERTIES_ID = "sasolap9_";
    /** The server properties ID of the compute server kind. */
    public static final String WORKSPACE_SERVER_PROPERTIES_ID = "saswks9_";

    /**
     * The session is not used here; the properties depend only on the ID.
     */
    public ServerProperties getPropertiesForServer(SessionContextInterface session, String serverPropertiesID) throws MetadataException {
        // A null ID gives null without any lookup.
        return serverPropertiesID == null ? null : ServerProperties.getServerProperties(serverPropertiesID);
    }

    public ServerProperties getPropertiesForServer(SessionContextInterface session, SoftwareServer server) throws MetadataException {
        if (server == null) {
            return null;
        }
        // Any server that is not a SASOlapServer gets the compute server ID, so an unknown kind of
        // server is treated as a compute server.
        return getPropertiesForServer(session,
            server instanceof SASOlapServer ? OLAP_SERVER_PROPERTIES_ID : WORKSPACE_SERVER_PROPERTIES_ID);
    }

    public List getSoftwareServers(SessionContextInterface session, List serverTypes) throws MetadataException {
        // A null repository name makes the search cover every repository of the user.
        return getSoftwareServers(session, null, serverTypes);
    }

    /**
     * The logical servers of the repository (of every repository for a null name), as servers of
     * the physical metadata, that are instances of one of the types (of any type for null).
     */
    public List getSoftwareServers(SessionContextInterface session, String reposName, List serverTypes) throws MetadataException {
        // Servers are kept in the order first found, and contains() (equals) drops a server that
        // several repositories report.
        List out = new ArrayList();
        try {
            UserContextInterface userContext = session.getUserContext();
            List repositories = new ArrayList();
            // A named repository gives one entry, which may be null; a null entry is skipped in
            // the loop below. When the user has no repository list, the result is empty.
            if (reposName != null) {
                repositories.add(userContext.getRepository(reposName));
            } else if (userContext.getRepositories() != null) {
                repositories.addAll(userContext.getRepositories());
            }
            // The authenticated metadata server is looked up once and then shared by every server
            // object built in the loop.
            MetadataServerInterface metadataServer = IQModelImplUtilities.getMetadataServerAuthenticatedWith(session);
            for (Iterator it = repositories.iterator(); it.hasNext();) {
                RepositoryInterface repository = (RepositoryInterface) it.next();
                // Null entries and DAV repositories are not searched for logical servers.
                if (repository == null || repository instanceof DAVRepositoryInterface) {
                    continue;
                }
                List found = repository.browseSearch(new LogicalServerFilter());
                for (int i = 0; i < found.size(); i++) {
                    BrowseMetadata entry = (BrowseMetadata) found.get(i);
                    // The key of the fetch is the entry's repository ID, a slash and its smart
                    // type.
                    MetadataInterface metadata = repository.fetch(entry.getReposId() + "/" + entry.getSmartType());
                    // Both tests guard the cast to LogicalServer below; any other kind of entry is
                    // skipped silently.
                    if (!(metadata instanceof LogicalServerInterface)
                            || !(metadata.getRepositoryEntity() instanceof LogicalServer)) {
                        continue;
                    }
                    OMASoftwareServer server = OMAResourceFactory.getOMAServerObject(
                        (LogicalServer) metadata.getRepositoryEntity(), null, session, metadataServer);
                    // A null server, a server of none of the asked types, or one already found is
                    // left out.
                    if (server != null && isOfOneType(server, serverTypes) && !out.contains(server)) {
                        out.add(server);
                    }
                }
            }
        } catch (Exception e) {
            // Checked and runtime exceptions alike leave as a MetadataException, so callers handle
            // a single type.
            throw asMetadataException(e);
        }
        return out;
    }

    private static MetadataException asMetadataException(Exception e) {
        // A MetadataException (or a subclass such as InvalidIDException) passes through unchanged;
        // anything else is wrapped with a null message and the exception as its cause.
        return (e instanceof MetadataException) ? (MetadataException) e : new MetadataException(null, e);
    }

    private static boolean isOfOneType(Object server, List serverTypes) {
        // A null list accepts every server, while an empty list accepts none.
        if (serverTypes == null) {
            return true;
        }
        for (Iterator it = serverTypes.iterator(); it.hasNext();) {
            // isInstance also matches subclasses. An element that is not a Class raises
            // ClassCastException, which getSoftwareServers wraps.
            if (((Class) it.next()).isInstance(server)) {
                return true;
            }
        }
        return false;
    }

    /** The repository object at the path, or null when there is none. */
    public MetadataInterface getMetadataInterface(SessionContextInterface session, PathUrl path) throws MetadataException {
        try {
            return IQModelImplUtilities.pathUrlToMetadataInterface(session, path, true);
        } catch (Exception e) {
            throw asMetadataException(e);
        }
    }

    /** The information map kept at the path. */
    public InformationMap getInformationMap(SessionContextInterface session, PathUrl path) throws MetadataException {
        MetadataInterface metadata = getMetadataInterface(session, path);
        // This also fails when nothing is found at the path (null metadata); a null path shows as
        // "null" in the message.
        if (!(metadata instanceof BriefInformationMap)) {
            throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter(
                "V2ResourceResolver.NonInformationMapFoundAtPath.fmt.txt", new Object[] { String.valueOf(path) }));
        }
        return InformationMapFactory.getInstance().newInformationMap(session, this, (BriefInformationMap) metadata);
    }
}
