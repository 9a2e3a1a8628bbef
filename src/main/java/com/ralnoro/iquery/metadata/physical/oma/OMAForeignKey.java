/*
 * Presents a metadata server foreign key as a key whose columns are the server's keyed columns,
 * and links it to the unique key it references. getColumnPairs lines up the referenced unique
 * key's columns with this key's columns by position.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.ForeignKey;
import com.ralnoro.iquery.metadata.physical.UniqueKey;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Foreign key backed by a metadata server foreign key; its columns match the columns of the
 * unique key it refers to, in order.
 */
public class OMAForeignKey extends OMAKey implements ForeignKey {

    private static final long serialVersionUID = 1L;

    private com.ralnoro.metadata.remote.ForeignKey _omrKey;

    public OMAForeignKey() {
    }

    public OMAForeignKey(com.ralnoro.metadata.remote.ForeignKey omrKey, SessionContextInterface session,
        MetadataServerInterface metadataServer) throws MetadataException {
        super(omrKey, session, metadataServer);
        _omrKey = omrKey;
    }

    protected List getOmrColumns() throws MetadataException {
        List columns = new ArrayList();
        try {
            // Supplies the keyed columns that the base class's getColumns wraps; if the remote
            // call fails and error returns, an empty list is used.
            columns = _omrKey.getKeyedColumns();
        } catch (MdException e) {
            error(e);
        } catch (RemoteException e) {
            error(e);
        }
        return columns;
    }

    public UniqueKey getUniqueKey() throws MetadataException {
        unresolvedCheck();
        UniqueKey key = null;
        try {
            // The server's partner unique key is wrapped through getReposObject and cast to
            // UniqueKey.
            key = (UniqueKey)getReposObject(_omrKey.getPartnerUniqueKey());
        } catch (MdException e) {
            error(e);
        } catch (RemoteException e) {
            error(e);
        }
        return key;
    }

    /**
     * Column[2] pairs: the column of the unique key, then the foreign key column at the same
     * position.
     */
    public List getColumnPairs() throws MetadataException {
        List pairs = new ArrayList();
        UniqueKey uniqueKey = getUniqueKey();
        if (uniqueKey != null) {
            List uniqueColumns = uniqueKey.getColumns();
            List foreignColumns = getColumns();
            // Pairs columns only up to the shorter list. Unique columns A and B with foreign
            // columns X, Y and Z give [A, X] and [B, Y], and Z is left out. Without a unique key
            // the list is empty.
            int n = Math.min(uniqueColumns.size(), foreignColumns.size());
            for (int i = 0; i < n; i++) {
                pairs.add(new Column[] {(Column)uniqueColumns.get(i), (Column)foreignColumns.get(i)});
            }
        }
        return pairs;
    }
}
