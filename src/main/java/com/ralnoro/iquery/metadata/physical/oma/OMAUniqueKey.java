/*
 * Represents a metadata server unique key. getOmrColumns gives the base key the raw keyed columns
 * read from the remote key. getForeignKeys lists the remote key's foreign keys as ForeignKey
 * resources and requires the key to be resolved.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.ForeignKey;
import com.ralnoro.iquery.metadata.physical.UniqueKey;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Unique key backed by a metadata server unique key.
 */
public class OMAUniqueKey extends OMAKey implements UniqueKey {

    private static final long serialVersionUID = 1L;

    /**
     * The wrapped metadata server key, kept in its own field with the remote type; it stays null
     * when the no-argument constructor is used.
     */
    private com.ralnoro.metadata.remote.UniqueKey _omrKey;

    public OMAUniqueKey() {
    }

    public OMAUniqueKey(com.ralnoro.metadata.remote.UniqueKey omrKey, SessionContextInterface session,
        MetadataServerInterface metadataServer) throws MetadataException {
        super(omrKey, session, metadataServer);
        _omrKey = omrKey;
    }

    /**
     * Returns the metadata server's column objects as they are, not wrapped as resources. It makes
     * no unresolved check, and if error returns after a failure, the result is an empty list.
     */
    protected List getOmrColumns() throws MetadataException {
        List columns = new ArrayList();
        try {
            columns = _omrKey.getKeyedColumns();
        } catch (MdException e) {
            error(e);
        } catch (RemoteException e) {
            error(e);
        }
        return columns;
    }

    public List getForeignKeys() throws MetadataException {
        // Unlike getOmrColumns, this requires the key to be resolved before the remote call.
        unresolvedCheck();
        List keys = new ArrayList();
        try {
            // The remote foreign keys are converted to ForeignKey resources; after a failure, if
            // error returns, the empty list is returned.
            keys = getReposObjects(_omrKey.getForeignKeys(), ForeignKey.class);
        } catch (MdException e) {
            error(e);
        } catch (RemoteException e) {
            error(e);
        }
        return keys;
    }
}
