/*
 * Wraps a metadata server TCP/IP connection for reading the host, the port and the credentials.
 * Remote failures are wrapped in MetadataException. Credentials come from the logins of the
 * connection's authentication domain. They are turned into Credentials objects with the same
 * session and metadata server this wrapper was built with.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Connection;
import com.ralnoro.iquery.metadata.physical.Credentials;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.OMAWrapper;
import com.ralnoro.metadata.remote.AuthenticationDomain;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.TCPIPConnection;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * A server's network connection, backed by a metadata server TCP/IP connection. Its credentials
 * are the logins of the connection's authentication domain.
 */
public class OMAConnection implements Connection, OMAWrapper {

    /**
     * Fixed at construction, with the session and metadata server used to build credential
     * objects.
     */
    private final TCPIPConnection _omrConnection;
    private final SessionContextInterface _session;
    private final MetadataServerInterface _metadataServer;

    public OMAConnection(TCPIPConnection omrConnection, SessionContextInterface session,
        MetadataServerInterface metadataServer) {
        _omrConnection = omrConnection;
        _session = session;
        _metadataServer = metadataServer;
    }

    public CMetadata getOMAObject() {
        return _omrConnection;
    }

    public String getHostname() throws MetadataException {
        try {
            return _omrConnection.getHostName();
        } catch (RemoteException e) {
            // Remote failures become MetadataException with the cause kept.
            throw new MetadataException(null, e);
        }
    }

    public String getPort() throws MetadataException {
        try {
            return _omrConnection.getPort();
        } catch (RemoteException e) {
            throw new MetadataException(null, e);
        }
    }

    public List getCredentialsList() throws MetadataException {
        List credentials = new ArrayList();
        try {
            AuthenticationDomain domain = _omrConnection.getDomain();
            // A connection with no authentication domain yields an empty list.
            if (domain != null) {
                // Each login of the domain is made into a Credentials object.
                credentials = OMAResourceFactory.getReposObjects(domain.getLogins(), Credentials.class, _session,
                    _metadataServer);
            }
        } catch (MdException e) {
            throw new MetadataException(null, e);
        } catch (RemoteException e) {
            throw new MetadataException(null, e);
        }
        return credentials;
    }
}
