/*
 * Represents a compute (workspace) server whose libraries are the data packages deployed to its
 * server context. While the server is unresolved, the libraries come from the children attached
 * through addUnresolvedChildResource instead. getChildResources sends the Library type to
 * getSasLibraries and gives an empty list for every other type.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The compute (workspace) server: the libraries deployed to its server context.
 */
public class OMASASWorkspaceServer extends OMASoftwareServer implements SASWorkspaceServer {

    private static final long serialVersionUID = 1L;

    public OMASASWorkspaceServer() {
    }

    public OMASASWorkspaceServer(LogicalServer logicalServer, SessionContextInterface session,
        MetadataServerInterface metadataServer) throws MetadataException {
        super(logicalServer, session, metadataServer);
    }

    public OMASASWorkspaceServer(LogicalServer logicalServer, ServerContext serverContext,
        SessionContextInterface session, MetadataServerInterface metadataServer) throws MetadataException {
        super(logicalServer, serverContext, session, metadataServer);
    }

    protected String getDefinitionElementName() {
        return "ReposWorkspaceServer"; //$NON-NLS-1$
    }

    public List getSasLibraries() throws MetadataException {
        // Starts from a copy of the children attached while unresolved, so callers changing the
        // result do not change _childrenWhenUnresolved; it is replaced once the server is
        // resolved.
        List libraries = new ArrayList(_childrenWhenUnresolved);
        if (!isUnresolved()) {
            // When resolved, the libraries are built from the server context's data packages,
            // which getDataPackages reads through getServerContext; no context means an empty
            // list.
            libraries = getReposObjects(getDataPackages(), SASLibrary.class);
        }
        return libraries;
    }

    public List getChildResources(ExternalResourceType type) throws MetadataException {
        List children = new ArrayList();
        // Only Library is a child type here; any other type, OlapSchema included, returns the
        // empty list made above.
        if (type == ExternalResourceType.Library) {
            children = getSasLibraries();
        }
        return children;
    }
}
