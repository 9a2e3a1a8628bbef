package com.ralnoro.util.xmlpersist;

import java.util.ArrayList;
import java.util.List;

/**
 * The context of writing persisted objects: the outer document's context, if they are written as
 * its part, and the metadata the written objects depend on.
 */
public class PromptsWritingContext {

    private final IntegratedWritingContext outerContext;
    /**
     * getMetadataDescriptors returns this list itself, not a copy, so callers see descriptors
     * added later and can change it.
     */
    private final List metadataDescriptors = new ArrayList();

    /**
     * No outer context: the objects are written as a document of their own.
     */
    public PromptsWritingContext() {
        this(null);
    }

    public PromptsWritingContext(IntegratedWritingContext outerContext) {
        this.outerContext = outerContext;
    }

    /** The outer document's context, or null when the objects are written alone. */
    public IntegratedWritingContext getOuterContext() {
        return outerContext;
    }

    public void addMetadataDescriptor(MetadataDescriptor descriptor) {
        // Null descriptors are dropped, so the list never holds null.
        if (descriptor != null) {
            metadataDescriptors.add(descriptor);
        }
    }

    /** The metadata that the written objects depend on, in the order added. */
    public List getMetadataDescriptors() {
        return metadataDescriptors;
    }
}
