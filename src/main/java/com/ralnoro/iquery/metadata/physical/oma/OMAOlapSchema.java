/*
 * Wraps a metadata server OLAP schema as a physical resource that lists its cubes and the servers
 * it is deployed to. When resolved, `getCubes` and `getSoftwareServers` read the wrapped schema's
 * cubes and deployed components through `getReposObjects`, filtered to `Cube` or `SoftwareServer`.
 * When unresolved, they answer from the cubes added through `addUnresolvedChildResource` and the
 * server set through `setUnresolvedParentResource`. `getConnection`, `getResourceContainer` and
 * `getMetadata` all start from `getSoftwareServers`. `getMetadata` opens a connection to the first
 * server for the session's user and turns it into OLAP metadata.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.execution.ConnectionResources;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Connection;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.IMDXServerHelper;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.OLAPSchema;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.connection.platform.PlatformConnectionFactoryConfiguration;
import com.ralnoro.services.connection.platform.PlatformConnectionFactoryInterface;
import com.ralnoro.services.connection.platform.PlatformConnectionFactoryManager;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.olap.MetadataInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * OLAP schema backed by a metadata server OLAP schema: its cubes, and the OLAP servers whose
 * server contexts it is deployed to.
 */
public class OMAOlapSchema extends OMAResourceImpl implements OlapSchema {

    private static final long serialVersionUID = 1L;

    /**
     * The same object that was passed to the superclass, kept with its schema type; it stays null
     * when the no-argument constructor is used and is read only on the resolved paths.
     */
    private OLAPSchema _omrSchema;

    /**
     * Cubes registered while unresolved; `addUnresolvedChildResource` keeps duplicates out, and
     * `getCubes` hands out a copy of this list, not the list itself.
     */
    private List _cubesWhenUnresolved = new ArrayList();
    /**
     * Holds at most one server, and only an `OMASoftwareServer` is ever stored here.
     */
    private OMAResourceImpl _serverWhenUnresolved;

    public OMAOlapSchema() {
    }

    public OMAOlapSchema(OLAPSchema omrSchema, SessionContextInterface session, MetadataServerInterface metadataServer)
        throws MetadataException {
        super(omrSchema, session, metadataServer);
        _omrSchema = omrSchema;
    }

    protected String getDefinitionElementName() {
        return "ReposOlapSchema"; //$NON-NLS-1$
    }

    public List getCubes() throws MetadataException {
        // Starts from a copy of the unresolved cubes so callers cannot change the field; a
        // resolved schema replaces it with the wrapped schema's cubes.
        List cubes = new ArrayList(_cubesWhenUnresolved);
        if (!isUnresolved()) {
            try {
                cubes = getReposObjects(_omrSchema.getCubes(), Cube.class);
            } catch (MdException e) {
                // `error` logs and throws a `MetadataException`, so a failed server call never
                // returns a partial or empty list.
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        }
        return cubes;
    }

    /** The servers of the server contexts the schema is deployed to. */
    public List getSoftwareServers() throws MetadataException {
        List servers = new ArrayList();
        // An unresolved schema has zero or one server: the one recorded by
        // `setUnresolvedParentResource`, if any.
        if (isUnresolved()) {
            if (_serverWhenUnresolved != null) {
                servers.add(_serverWhenUnresolved);
            }
        } else {
            try {
                // Deployed components that do not wrap as a `SoftwareServer` are dropped by the
                // class filter.
                servers = getReposObjects(_omrSchema.getDeployedComponents(), SoftwareServer.class);
            } catch (MdException e) {
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        }
        return servers;
    }

    /** The first connection of the first server of the schema, or null. */
    public Connection getConnection() throws MetadataException {
        Connection connection = null;
        // Stops at the first server with a non-empty connection list: for servers A (no
        // connections) and B (c1, c2) the result is c1; it is null when no server has any
        // connection.
        for (Iterator it = getSoftwareServers().iterator(); it.hasNext() && connection == null;) {
            List connections = ((SoftwareServer)it.next()).getConnections();
            if (!connections.isEmpty()) {
                connection = (Connection)connections.get(0);
            }
        }
        return connection;
    }

    /**
     * Metadata of the OLAP server that serves the schema, over a new session opened for the
     * user of this resource's session.
     */
    public MetadataInterface getMetadata() throws MetadataException {
        List servers = getSoftwareServers();
        // Without a deployed or recorded server there is nothing to connect to, so the schema's
        // label goes into the error message.
        if (servers.isEmpty()) {
            throw new MetadataException(getMessageFormatter("OMAOlapSchema.NoServer.fmt.txt", new Object[] {getLabel()}));
        }
        // Only the first server is used, matching `getConnection` and `getResourceContainer`.
        LogicalServerInterface logicalServer = ((SoftwareServer)servers.get(0)).getLogicalServerInterface();
        try {
            UserContextInterface userContext = getSession().getUserContext();
            PlatformConnectionFactoryConfiguration config =
                PlatformConnectionFactoryConfiguration.createFactoryConfiguration(logicalServer, getSession());
            PlatformConnectionFactoryInterface factory = PlatformConnectionFactoryManager.getPlatformConnectionFactory(config);
            ConnectionInterface connection = factory.getConnection(userContext);
            // The connection's remote object is narrowed to the MDX server interface before a
            // session can be opened on it.
            IMDXServer mdxServer = IMDXServerHelper.narrow(connection.getObject());
            Locale locale = userContext.getLocale();
            // The user's locale is used when set, otherwise the JVM default locale.
            ISession session = ConnectionResources.newISession(mdxServer, locale == null ? Locale.getDefault() : locale);
            return ConnectionResources.newOLAPMetadataInterface(session);
        } catch (Exception e) {
            throw new MetadataException(null, e);
        }
    }

    public OMAResourceImpl getResourceContainer() throws MetadataException {
        List servers = getSoftwareServers();
        // The container is the first server, or null when there is none; the base
        // `isPhysicallyEquivalent` compares containers after labels.
        return servers.isEmpty() ? null : (OMAResourceImpl)servers.get(0);
    }

    public String getRelationshipNameFromKnownConstrainer() {
        return "DataPackages"; //$NON-NLS-1$
    }

    public String getType() {
        return getMessage("Type.OlapSchema.txt"); //$NON-NLS-1$
    }

    public ExternalResourceType getResourceType() {
        return ExternalResourceType.OlapSchema;
    }

    public List getChildResources(ExternalResourceType type) throws MetadataException {
        List children = new ArrayList();
        // Only the cube type has children; every other type gets an empty list.
        if (type == ExternalResourceType.Cube) {
            children = getCubes();
        }
        return children;
    }

    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
        // Only `OMACube` children are kept, `contains` stops a second registration, and the child
        // is then given this schema as its unresolved parent.
        if (childResource instanceof OMACube && !_cubesWhenUnresolved.contains(childResource)) {
            _cubesWhenUnresolved.add(childResource);
            childResource.setUnresolvedParentResource(this);
        }
    }

    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
        // Parents of any other type are ignored.
        if (parentResource instanceof OMASoftwareServer) {
            _serverWhenUnresolved = (OMAResourceImpl)parentResource;
        }
    }
}
