/*
 * Wraps a metadata server library. It reads libref, engine and the preassigned flag from the
 * wrapped object, and builds LIBNAME and CONNECT TO statement text from them plus the first
 * directory or the TCP/IP library connection. Its tables are its own plus those of the database
 * schemas it uses. An unresolved library answers instead from the tables and server recorded while
 * it was read. Each metadata server failure goes through `error`, which logs it and throws a
 * `MetadataException`.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.DatabaseSchema;
import com.ralnoro.metadata.remote.Directory;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.TCPIPConnection;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Library backed by a metadata server library: a libref, an engine, the directory or database
 * connection it is assigned with, and the tables it reaches.
 */
public class OMASASLibrary extends OMAResourceImpl implements SASLibrary {

    private static final long serialVersionUID = 1L;

    /**
     * The same object passed to the superclass, kept with its library type; null when the
     * no-argument constructor is used.
     */
    private com.ralnoro.metadata.remote.SASLibrary _omrLibrary;

    /**
     * A server recorded by `setUnresolvedParentResource`; `getResourceContainer` starts from it.
     */
    private OMAResourceImpl _serverWhenUnresolved;
    /**
     * Tables registered by `addUnresolvedChildResource`, without duplicates.
     */
    private List _tablesWhenUnresolved = new ArrayList();

    public OMASASLibrary() {
    }

    public OMASASLibrary(com.ralnoro.metadata.remote.SASLibrary omrLibrary, SessionContextInterface session,
        MetadataServerInterface metadataServer) throws MetadataException {
        super(omrLibrary, session, metadataServer);
        _omrLibrary = omrLibrary;
    }

    protected String getDefinitionElementName() {
        return "ReposSASLibrary"; //$NON-NLS-1$
    }

    public String getLibref() throws MetadataException {
        unresolvedCheck();
        String libref = null;
        try {
            libref = _omrLibrary.getLibref();
        } catch (RemoteException e) {
            // `error` throws, so a failed call never returns null as if no libref were set.
            error(e);
        }
        return libref;
    }

    public String getEngine() throws MetadataException {
        unresolvedCheck();
        String engine = null;
        try {
            engine = _omrLibrary.getEngine();
        } catch (RemoteException e) {
            error(e);
        }
        return engine;
    }

    public boolean isPreassigned() throws MetadataException {
        unresolvedCheck();
        boolean preassigned = false;
        try {
            // Any non-zero flag counts as preassigned.
            preassigned = _omrLibrary.getIsPreassigned() != 0;
        } catch (RemoteException e) {
            error(e);
        }
        return preassigned;
    }

    /** LIBNAME libref engine, with the library's first directory when it has one. */
    public String getLibnameStatement() throws MetadataException {
        // With libref MYLIB, engine BASE and first directory /data the result is LIBNAME MYLIB
        // BASE '/data'; with no directory it is LIBNAME MYLIB BASE; and an empty engine is left
        // out.
        StringBuffer statement = new StringBuffer("LIBNAME ").append(getLibref()); //$NON-NLS-1$
        String engine = getEngine();
        if (engine != null && engine.length() > 0) {
            statement.append(' ').append(engine);
        }
        String path = getPath();
        if (path != null) {
            statement.append(" '").append(path).append('\''); //$NON-NLS-1$
        }
        return statement.append(';').toString();
    }

    /**
     * Called only from `getLibnameStatement` after `getLibref`, which has already done the
     * unresolved check.
     */
    private String getPath() throws MetadataException {
        String path = null;
        try {
            List directories = _omrLibrary.getDirectories();
            if (!directories.isEmpty()) {
                // Only the first directory is used when the library has several.
                path = ((Directory)directories.get(0)).getDirectoryName();
            }
        } catch (MdException e) {
            error(e);
        } catch (RemoteException e) {
            error(e);
        }
        return path;
    }

    private TCPIPConnection getLibraryConnection() throws MetadataException {
        unresolvedCheck();
        TCPIPConnection connection = null;
        try {
            CMetadata omrConnection = _omrLibrary.getLibraryConnection();
            // Any other kind of library connection yields null, so host and port come back null
            // and no server clause is written.
            if (omrConnection instanceof TCPIPConnection) {
                connection = (TCPIPConnection)omrConnection;
            }
        } catch (MdException e) {
            error(e);
        } catch (RemoteException e) {
            error(e);
        }
        return connection;
    }

    public String getDBMSHost() throws MetadataException {
        TCPIPConnection connection = getLibraryConnection();
        String host = null;
        // Null when the library has no TCP/IP connection.
        if (connection != null) {
            try {
                host = connection.getHostName();
            } catch (RemoteException e) {
                error(e);
            }
        }
        return host;
    }

    public String getDBMSPort() throws MetadataException {
        TCPIPConnection connection = getLibraryConnection();
        String port = null;
        if (connection != null) {
            try {
                port = connection.getPort();
            } catch (RemoteException e) {
                error(e);
            }
        }
        return port;
    }

    /** CONNECT TO engine [AS alias] [(SERVER=host PORT=port)], for explicit pass-through. */
    public String getConnectStatementForExplicitPassThru(String alias) throws MetadataException {
        // With engine ORA, alias x, host h and port p the text is CONNECT TO ORA AS x (SERVER="h"
        // PORT=p); a null alias drops the AS part, and a null host drops the whole parenthesised
        // part.
        StringBuffer statement = new StringBuffer("CONNECT TO ").append(getEngine()); //$NON-NLS-1$
        if (alias != null) {
            statement.append(" AS ").append(alias); //$NON-NLS-1$
        }
        String host = getDBMSHost();
        if (host != null) {
            statement.append(" (SERVER=\"").append(host).append('"'); //$NON-NLS-1$
            // The port is read only when a host was found, so a port never appears without a
            // server.
            String port = getDBMSPort();
            if (port != null) {
                statement.append(" PORT=").append(port); //$NON-NLS-1$
            }
            statement.append(')');
        }
        return statement.toString();
    }

    public List getTables() throws MetadataException {
        // An unresolved library returns a copy of its registered tables; a resolved one returns
        // the wrapped library's tables filtered to `Table`.
        List tables = new ArrayList(_tablesWhenUnresolved);
        if (!isUnresolved()) {
            try {
                tables = getReposObjects(_omrLibrary.getTables(), Table.class);
            } catch (MdException e) {
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        }
        return tables;
    }

    /** The library's own tables, then those of the database schemas it uses. */
    public List getAccessibleTables() throws MetadataException {
        List tables = getTables();
        // An unresolved library has no wrapped object to reach its schemas through, so it answers
        // with its registered tables only.
        if (!isUnresolved()) {
            try {
                for (Iterator it = _omrLibrary.getUsingPackages().iterator(); it.hasNext();) {
                    Object pkg = it.next();
                    // Only packages that are database schemas add tables; any other used package
                    // is skipped.
                    if (pkg instanceof DatabaseSchema) {
                        tables.addAll(getReposObjects(((DatabaseSchema)pkg).getTables(), Table.class));
                    }
                }
            } catch (MdException e) {
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        }
        return tables;
    }

    /** The workspace server the library is deployed to, through its server context. */
    public OMAResourceImpl getResourceContainer() throws MetadataException {
        // The loop runs only while no server is known, so a server recorded earlier through
        // `setUnresolvedParentResource` is kept even when resolved.
        OMAResourceImpl server = _serverWhenUnresolved;
        if (!isUnresolved()) {
            try {
                List contexts = _omrLibrary.getDeployedComponents();
                for (Iterator it = contexts.iterator(); it.hasNext() && server == null;) {
                    // The first deployed component that wraps as an `OMASoftwareServer` wins;
                    // other components are skipped.
                    Object wrapper = getReposObject((CMetadata)it.next());
                    if (wrapper instanceof OMASoftwareServer) {
                        server = (OMAResourceImpl)wrapper;
                    }
                }
            } catch (MdException e) {
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        }
        return server;
    }

    public String getRelationshipNameFromKnownConstrainer() {
        return "DataPackages"; //$NON-NLS-1$
    }

    public String getType() {
        return getMessage("Type.Library.txt"); //$NON-NLS-1$
    }

    public ExternalResourceType getResourceType() {
        return ExternalResourceType.Library;
    }

    public boolean isPhysicallyEquivalent(PhysicalResource res) throws MetadataException {
        boolean same = (this == res);
        // Two resolved libraries match on libref ignoring case, so MYLIB and mylib are equal; if
        // either is unresolved, labels are compared instead, and containers are never compared.
        if (!same && res instanceof OMASASLibrary && !isUnresolved() && !res.isUnresolved()) {
            same = sameIgnoreCase(getLibref(), ((OMASASLibrary)res).getLibref());
        } else if (!same && res instanceof OMASASLibrary) {
            same = sameIgnoreCase(getLabel(), res.getLabel());
        }
        return same;
    }

    public List getChildResources(ExternalResourceType type) throws MetadataException {
        List children = new ArrayList();
        // Table children are the accessible tables, so they include those of the database schemas
        // the library uses.
        if (type == ExternalResourceType.Table) {
            children = getAccessibleTables();
        }
        return children;
    }

    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
        // Only `OMATable` children are kept, a repeat is ignored, and the table is given this
        // library as its unresolved parent.
        if (childResource instanceof OMATable && !_tablesWhenUnresolved.contains(childResource)) {
            _tablesWhenUnresolved.add(childResource);
            ((OMATable)childResource).setUnresolvedParentResource(this);
        }
    }

    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
        // Parents of any other type are ignored.
        if (parentResource instanceof OMASoftwareServer) {
            _serverWhenUnresolved = (OMAResourceImpl)parentResource;
        }
    }
}
