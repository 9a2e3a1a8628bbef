/*
 * Represents an OLAP server whose OLAP schemas are the data packages deployed to its server
 * context. While the server is unresolved, the schemas come from the children attached through
 * addUnresolvedChildResource instead. getChildResources sends the OlapSchema type to
 * getOlapSchemas and gives an empty list for every other type.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.SASOlapServer;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The OLAP server: the OLAP schemas deployed to its server context.
 */
public class OMASASOlapServer extends OMASoftwareServer implements SASOlapServer {

    private static final long serialVersionUID = 1L;

    public OMASASOlapServer() {
    }

    public OMASASOlapServer(LogicalServer logicalServer, SessionContextInterface session,
        MetadataServerInterface metadataServer) throws MetadataException {
        super(logicalServer, session, metadataServer);
    }

    public OMASASOlapServer(LogicalServer logicalServer, ServerContext serverContext,
        SessionContextInterface session, MetadataServerInterface metadataServer) throws MetadataException {
        super(logicalServer, serverContext, session, metadataServer);
    }

    protected String getDefinitionElementName() {
        return "ReposSASOlapServer"; //$NON-NLS-1$
    }

    public List getOlapSchemas() throws MetadataException {
        // Starts from a copy of the children attached while unresolved, so a caller changing the
        // result does not change _childrenWhenUnresolved; the copy is replaced once the server is
        // resolved.
        List schemas = new ArrayList(_childrenWhenUnresolved);
        if (!isUnresolved()) {
            // When resolved, the schemas are built from the server context's data packages. An
            // absent context yields an empty package list, and so no schemas.
            schemas = getReposObjects(getDataPackages(), OlapSchema.class);
        }
        return schemas;
    }

    public List getChildResources(ExternalResourceType type) throws MetadataException {
        List children = new ArrayList();
        // Only OlapSchema is a child type of this server; any other type, such as Library, falls
        // through to the new empty list.
        if (type == ExternalResourceType.OlapSchema) {
            children = getOlapSchemas();
        }
        return children;
    }
}
