/*
 * Presents an index's columns as a key that shares the index's server object, session and metadata
 * server, and reads its columns from the index on each call.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.IndexKey;

import java.util.List;

/**
 * The key made of the columns of an index.
 */
public class OMAIndexKey extends OMAKey implements IndexKey {

    private static final long serialVersionUID = 1L;

    private final OMAIndex _index;

    public OMAIndexKey(OMAIndex index) throws MetadataException {
        super(index.getOMAObject(), index.getSession(), index.getMetadataServer());
        _index = index;
    }

    protected List getOmrColumns() throws MetadataException {
        return _index.getOmrColumns();
    }

    public OMAIndex getIndex() {
        return _index;
    }
}
