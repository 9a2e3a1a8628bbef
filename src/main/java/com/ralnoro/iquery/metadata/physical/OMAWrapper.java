package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.metadata.remote.CMetadata;

/**
 * An object that OMAResourceFactory builds around a metadata server object.
 */
public interface OMAWrapper {

    /**
     * The metadata server object this wrapper was built around.
     */
    CMetadata getOMAObject();
}
