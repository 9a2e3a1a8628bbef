package com.ralnoro.prompts;

import com.ralnoro.models.SequentialCache;

/**
 * Keeps the cache of the values listed for a view (or its adapter), so that paging through them
 * does not run the query again.
 */
public interface ViewQueryCacheInterface {

    /**
     * The entry is keyed by the object the caller passes, view or adapter, so lookups must use the
     * same one.
     */
    void addViewCache(Object viewOrAdapter, SequentialCache cache);

    SequentialCache getViewCache(Object viewOrAdapter);
}
