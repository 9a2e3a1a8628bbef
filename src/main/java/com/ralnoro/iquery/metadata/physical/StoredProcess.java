package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;

/**
 * A stored process that a business model runs before its query.
 */
public interface StoredProcess extends PhysicalResource {

    /** The path of the stored process in the folder tree. */
    String getLocation() throws MetadataException;

    /**
     * The information service object behind the stored process; it declares no checked exception.
     */
    StoredProcessInterface getStoredProcessInterface();
}
