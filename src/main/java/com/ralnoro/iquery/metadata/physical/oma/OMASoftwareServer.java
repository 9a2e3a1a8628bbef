/*
 * Base for servers that wrap a metadata server logical server together with the server context
 * where data packages are deployed. The context is given at creation or found on first use by
 * scanning the components that use the logical server. getDataPackages builds on that context, and
 * subclasses turn the packages into schemas or libraries. A logical server interface from the
 * user's authentication server is cached per object. Children attached while unresolved are kept
 * in a shared list that subclasses read.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Connection;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the servers backed by a metadata server logical server and the server context that
 * the logical server belongs to (where libraries and OLAP schemas are deployed).
 */
public abstract class OMASoftwareServer extends OMAResourceImpl implements SoftwareServer {

    private static final long serialVersionUID = 1L;

    /**
     * The wrapped logical server: the source of connections, of the components searched for a
     * server context, and of the object handed to the authentication server.
     */
    private LogicalServer _logicalServer;
    /**
     * May be null after construction; the first getServerContext that finds a context stores it
     * here, and later calls reuse it without contacting the metadata server.
     */
    private ServerContext _serverContext;
    /**
     * Transient, so it is not serialized: after deserialization it is null, and the next
     * getLogicalServerInterface call obtains a fresh one.
     */
    private transient LogicalServerInterface _logicalServerInterface;

    /**
     * Children attached by addUnresolvedChildResource; subclasses return copies of it while the
     * server is unresolved.
     */
    protected List _childrenWhenUnresolved = new ArrayList();

    public OMASoftwareServer() {
    }

    public OMASoftwareServer(LogicalServer logicalServer, SessionContextInterface session,
        MetadataServerInterface metadataServer) throws MetadataException {
        // A null context defers finding it to the first getServerContext call.
        this(logicalServer, null, session, metadataServer);
    }

    public OMASoftwareServer(LogicalServer logicalServer, ServerContext serverContext, SessionContextInterface session,
        MetadataServerInterface metadataServer) throws MetadataException {
        super(logicalServer, session, metadataServer);
        _logicalServer = logicalServer;
        _serverContext = serverContext;
    }

    public LogicalServer getLogicalServer() {
        return _logicalServer;
    }

    /** The server context given at creation, else the first one that uses the logical server. */
    public ServerContext getServerContext() throws MetadataException {
        unresolvedCheck();
        if (_serverContext == null) {
            try {
                // The loop condition stops at the first ServerContext found. For components [X,
                // ctxA, ctxB] the result is ctxA, and ctxB is never looked at.
                for (Iterator it = _logicalServer.getUsedByComponents().iterator(); it.hasNext() && _serverContext == null;) {
                    Object component = it.next();
                    if (component instanceof ServerContext) {
                        _serverContext = (ServerContext)component;
                    }
                }
            } catch (MdException e) {
                // After a failure the field is still null, so if error returns, a later call
                // repeats the search.
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        }
        return _serverContext;
    }

    /** The data packages (libraries, OLAP schemas) deployed to the server context. */
    protected List getDataPackages() throws MetadataException {
        List packages = new ArrayList();
        ServerContext context = getServerContext();
        // With no context found, the empty list is returned, so subclasses report no schemas or
        // libraries.
        if (context != null) {
            try {
                packages = context.getDataPackages();
            } catch (MdException e) {
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        }
        return packages;
    }

    /** The logical server as the user's authentication server hands it out; kept once made. */
    public synchronized LogicalServerInterface getLogicalServerInterface() throws MetadataException {
        // The null check runs inside the synchronized method, so two threads making the first call
        // concurrently create only one interface.
        if (_logicalServerInterface == null) {
            _logicalServerInterface = getNonPooledLogicalServerInterface();
        }
        return _logicalServerInterface;
    }

    /** A new logical server interface from the user's authentication server on each call. */
    public LogicalServerInterface getNonPooledLogicalServerInterface() throws MetadataException {
        unresolvedCheck();
        LogicalServerInterface server = null;
        try {
            // The session's user context supplies the authentication server, which is asked again
            // on every call; only getLogicalServerInterface keeps the result.
            server = (LogicalServerInterface)getSession().getUserContext().getAuthServer().factoryProcess(_logicalServer);
        } catch (ServiceException e) {
            // A service failure is rethrown as MetadataException; a remote failure goes to error,
            // and if error returns, null is returned.
            throw new MetadataException(null, e);
        } catch (RemoteException e) {
            error(e);
        }
        return server;
    }

    public List getConnections() throws MetadataException {
        unresolvedCheck();
        List connections = new ArrayList();
        try {
            // The connections are the logical server's source connections, converted to Connection
            // resources.
            connections = getReposObjects(_logicalServer.getSourceConnections(), Connection.class);
        } catch (MdException e) {
            error(e);
        } catch (RemoteException e) {
            error(e);
        }
        return connections;
    }

    public String getRelationshipNameFromKnownConstrainer() {
        return "ServerComponents"; //$NON-NLS-1$
    }

    public String getType() {
        return getMessage("Type.Server.txt"); //$NON-NLS-1$
    }

    public ExternalResourceType getResourceType() {
        return ExternalResourceType.Server;
    }

    public OMAResourceImpl getResourceContainer() throws MetadataException {
        // A server is the outermost resource, so it has no container.
        return null;
    }

    public void addUnresolvedChildResource(com.ralnoro.iquery.metadata.physical.PhysicalResource childResource)
        throws MetadataException {
        // Null children and children already held (by equals) are ignored, so attaching twice adds
        // no duplicate. A new child gets this server as its unresolved parent.
        if (childResource != null && !_childrenWhenUnresolved.contains(childResource)) {
            _childrenWhenUnresolved.add(childResource);
            childResource.setUnresolvedParentResource(this);
        }
    }
}
