package com.ralnoro.models;

/**
 * A cache over rows that are read in order, which a viewer keeps for a value list (handed in
 * through the data provider's view caches).
 */
public interface SequentialCache {

    /**
     * Sets the most rows kept, how many rows are read ahead, and the read-behind, page and
     * minimum sizes (-1 for the cache's defaults).
     * @throws CacheException when the cache cannot take the sizes
     */
    void configureCache(int maxCacheSize, int bufferLookAhead, int bufferLookBehind, int pageSize, int minimumSize)
        throws CacheException;
}
