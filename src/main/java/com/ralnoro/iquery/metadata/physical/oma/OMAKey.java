/*
 * Serves as the base of the keys backed by a metadata server object. Subclasses supply the raw
 * columns through getOmrColumns, and getColumns wraps them as Column resources.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Key;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.List;

/**
 * Base of the keys backed by a metadata server key: its columns come from the key object.
 */
public abstract class OMAKey extends OMAResourceImpl implements Key {

    private static final long serialVersionUID = 1L;

    public OMAKey() {
    }

    public OMAKey(CMetadata omrKey, SessionContextInterface session, MetadataServerInterface metadataServer)
        throws MetadataException {
        super(omrKey, session, metadataServer);
    }

    /** The keyed columns, in key order, from the metadata object. */
    protected abstract List getOmrColumns() throws MetadataException;

    public List getColumns() throws MetadataException {
        unresolvedCheck();
        // unresolvedCheck runs before getOmrColumns is called.
        return getReposObjects(getOmrColumns(), Column.class);
    }

    protected String getDefinitionElementName() {
        // Keys have no definition element; asking for one throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    public String getType() {
        return getMessage("Type.Key.txt"); //$NON-NLS-1$
    }

    public ExternalResourceType getResourceType() {
        return ExternalResourceType.Key;
    }

    public OMAResourceImpl getResourceContainer() throws MetadataException {
        OMAResourceImpl table = null;
        List columns = getColumns();
        // The first column's owning table serves as the container; a key with no columns gets
        // null.
        if (!columns.isEmpty()) {
            table = (OMAResourceImpl)((Column)columns.get(0)).getOwningTable();
        }
        return table;
    }
}
