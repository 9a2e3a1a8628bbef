package com.ralnoro.iquery.metadata;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Raised when an object refers to a resource that could not be found in the metadata
 * repository; the unresolved resource travels with it. It is unchecked: any use of an
 * unresolved object may raise it, through the model's unresolved check.
 */
public class MetadataUnresolvedException extends IQueryServicesRuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Not checked here, so it is null whenever the thrower passes null.
     */
    private final BusinessModelResource _unresolvedResource;

    public MetadataUnresolvedException(BusinessModelResource unresolvedResource, MessageFormatter message) {
        // No cause is attached: the missing resource, not another exception, explains the failure.
        super(message, null);
        _unresolvedResource = unresolvedResource;
    }

    public MetadataUnresolvedException(BusinessModelResource unresolvedResource, String message) {
        super(message, null);
        _unresolvedResource = unresolvedResource;
    }

    /**
     * The resource that could not be found, exactly as given to the constructor.
     */
    public BusinessModelResource getUnresolvedResource() {
        return _unresolvedResource;
    }
}
