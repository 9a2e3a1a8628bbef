package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.physical.StoredProcess;

/**
 * A stored process that a business model runs before its query.
 */
public interface RunStoredProcess extends BusinessModelObject {

    /**
     * The stored process that runs before the query.
     */
    StoredProcess getStoredProcess();
}
