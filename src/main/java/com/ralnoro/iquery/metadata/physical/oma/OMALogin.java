/*
 * Presents a metadata server login as credentials, reading the user id and password from the
 * server object on each call.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Credentials;
import com.ralnoro.iquery.metadata.physical.OMAWrapper;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.Login;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;

/**
 * A user id and password, backed by a metadata server login.
 */
public class OMALogin implements Credentials, OMAWrapper {

    /**
     * The login read by every call; it is fixed at construction.
     */
    private final Login _omrLogin;

    public OMALogin(Login omrLogin, SessionContextInterface session, MetadataServerInterface metadataServer) {
        _omrLogin = omrLogin;
    }

    public CMetadata getOMAObject() {
        return _omrLogin;
    }

    public String getUserid() throws MetadataException {
        // A RemoteException is rethrown as a MetadataException that carries the remote exception,
        // so callers see only metadata failures.
        try {
            return _omrLogin.getUserID();
        } catch (RemoteException e) {
            throw new MetadataException(null, e);
        }
    }

    public String getPassword() throws MetadataException {
        try {
            return _omrLogin.getPassword();
        } catch (RemoteException e) {
            throw new MetadataException(null, e);
        }
    }
}
