/*
 * Presents a metadata server index as an index resource whose key, an OMAIndexKey, reads the
 * indexed columns through getOmrColumns. The index's container is the table the server reports for
 * it.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Index;
import com.ralnoro.iquery.metadata.physical.IndexKey;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Index backed by a metadata server index. Its key is made of the indexed columns.
 */
public class OMAIndex extends OMAResourceImpl implements Index {

    private static final long serialVersionUID = 1L;

    private com.ralnoro.metadata.remote.Index _omrIndex;

    /**
     * Key created on the first getKey call and reused afterwards, so callers share one key object.
     */
    private IndexKey _key;

    public OMAIndex() {
    }

    public OMAIndex(com.ralnoro.metadata.remote.Index omrIndex, SessionContextInterface session,
        MetadataServerInterface metadataServer) throws MetadataException {
        super(omrIndex, session, metadataServer);
        _omrIndex = omrIndex;
    }

    protected String getDefinitionElementName() {
        throw new UnsupportedOperationException();
    }

    /**
     * Synchronized so that concurrent first calls create only one key; unresolvedCheck runs on
     * every call, before the cache is read.
     */
    public synchronized IndexKey getKey() throws MetadataException {
        unresolvedCheck();
        if (_key == null) {
            _key = new OMAIndexKey(this);
        }
        return _key;
    }

    /**
     * Package-private so that OMAIndexKey can read the columns; if the remote call fails and error
     * returns, an empty list is returned.
     */
    List getOmrColumns() throws MetadataException {
        List columns = new ArrayList();
        try {
            columns = _omrIndex.getColumns();
        } catch (MdException e) {
            error(e);
        } catch (RemoteException e) {
            error(e);
        }
        return columns;
    }

    public String getType() {
        return getMessage("Type.Index.txt"); //$NON-NLS-1$
    }

    public ExternalResourceType getResourceType() {
        return ExternalResourceType.Index;
    }

    public OMAResourceImpl getResourceContainer() throws MetadataException {
        OMAResourceImpl table = null;
        try {
            // The server's table for this index is wrapped through getReposObject; a failure
            // passed to error that returns leaves the result null.
            table = (OMAResourceImpl)getReposObject(_omrIndex.getTable());
        } catch (MdException e) {
            error(e);
        } catch (RemoteException e) {
            error(e);
        }
        return table;
    }
}
