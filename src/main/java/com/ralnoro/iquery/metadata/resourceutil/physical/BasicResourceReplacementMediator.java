package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResource;

/**
 * Pairs one physical resource of a map with the resource chosen to replace it (none until a
 * replacement is set).
 */
public class BasicResourceReplacementMediator {

    private final PhysicalResource _source;
    private BasicResource _replacement;

    public BasicResourceReplacementMediator(PhysicalResource source) {
        _source = source;
    }

    public PhysicalResource getPhysicalSourceObject() {
        return _source;
    }

    public ExternalResourceType getType() {
        // The type is worked out from the source on each call.
        return ExternalResourceType.getType(_source);
    }

    /** The replacement chosen; null when the resource is kept. */
    public BasicResource getReplacementObject() {
        return _replacement;
    }

    public void setReplacementObject(PhysicalResource replacement) {
        // Null clears the choice; any other value is wrapped in a new BasicResource.
        _replacement = replacement == null ? null : new BasicResource(replacement);
    }

    /** The source and its replacement (null when none is chosen). */
    public PhysicalResource[] getMappingValue() {
        // A new array on each call. Index 0 is always the source, and index 1 is the replacement
        // or null.
        return new PhysicalResource[]{_source, _replacement == null ? null : _replacement.getPhysicalResource()};
    }

    public String toString() {
        return _source + " -> " + _replacement;
    }
}
