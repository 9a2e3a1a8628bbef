package com.ralnoro.iquery.metadata.business;

/**
 * Where a business model is kept, so that it can be found again.
 */
public interface BusinessModelReferenceInfo {

    /**
     * The place the model is kept, so that it can be found again.
     */
    String getPersistentLocation();
}
