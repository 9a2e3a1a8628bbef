package com.ralnoro.util.xmlpersist;

import java.util.Map;

/**
 * The context of reading persisted objects: the outer document's context, if they are read as
 * its part, the reading options (such as "USER_CONTEXT") and the metadata server to use.
 */
public class PromptsReadingContext {

    private final IntegratedReadingContext readingContext;
    private final Map optionsMap;
    private final Object server;

    /**
     * For reading on its own: there is no outer document, no options and no server, so every
     * getter returns null.
     */
    public PromptsReadingContext() {
        this(null, null, null);
    }

    public PromptsReadingContext(IntegratedReadingContext readingContext, Map optionsMap, Object server) {
        this.readingContext = readingContext;
        // The map is kept as passed, so later changes to it are seen here.
        this.optionsMap = optionsMap;
        this.server = server;
    }

    /** The outer document's context, or null. */
    public IntegratedReadingContext getReadingContext() {
        return readingContext;
    }

    /** The outer document's object for the id; null without an outer context. */
    public Object getObject(String id) {
        return readingContext == null ? null : readingContext.getObject(id);
    }

    /** The reading options, or null. */
    public Map getOptionsMap() {
        return optionsMap;
    }

    /** The metadata server to read with, or null. */
    public Object getServer() {
        return server;
    }
}
