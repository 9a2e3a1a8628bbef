package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import java.util.List;

/**
 * An object whose definition refers to business model resources.
 */
public interface BusinessModelResourceReferencer {

    /**
     * Makes the definition refer to newResource wherever it referred to oldResource.
     */
    void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive) throws MetadataException;

    List getResources(Class resourceClass, int flags);
}
