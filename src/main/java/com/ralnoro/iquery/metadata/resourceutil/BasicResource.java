package com.ralnoro.iquery.metadata.resourceutil;

import com.ralnoro.iquery.metadata.physical.PhysicalResource;

/**
 * A physical resource that replacement may put in the place of another.
 */
public class BasicResource {

    private final PhysicalResource _resource;

    public BasicResource(PhysicalResource resource) {
        _resource = resource;
    }

    public PhysicalResource getPhysicalResource() {
        return _resource;
    }

    public String toString() {
        // String.valueOf prints "null" for a null resource rather than throwing.
        return String.valueOf(_resource);
    }
}
