/*
 * Primary-key form of the unique-key wrapper: it adds only the `PrimaryKey` interface and passes
 * the metadata key, session and server straight to `OMAUniqueKey`.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.PrimaryKey;
import com.ralnoro.metadata.remote.UniqueKey;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

/**
 * A unique key whose primary flag is set.
 */
public class OMAPrimaryKey extends OMAUniqueKey implements PrimaryKey {

    private static final long serialVersionUID = 1L;

    public OMAPrimaryKey() {
    }

    /**
     * All state and behaviour come from `OMAUniqueKey`.
     */
    public OMAPrimaryKey(UniqueKey omrKey, SessionContextInterface session, MetadataServerInterface metadataServer)
        throws MetadataException {
        super(omrKey, session, metadataServer);
    }
}
