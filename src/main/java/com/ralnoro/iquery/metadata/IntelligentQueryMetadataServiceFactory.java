package com.ralnoro.iquery.metadata;

/**
 * Hands out the metadata service. The service keeps no state of its own (the session is passed
 * to each call), so one instance serves every caller.
 */
public final class IntelligentQueryMetadataServiceFactory {

    /**
     * Made once, when the class loads; every caller gets this same instance, so it must keep no
     * per-caller state.
     */
    private static final IntelligentQueryMetadataService _service = new IntelligentQueryMetadataService();

    private IntelligentQueryMetadataServiceFactory() {
    }

    public static IntelligentQueryMetadataServiceInterface newService() throws MetadataException {
        return _service;
    }
}
