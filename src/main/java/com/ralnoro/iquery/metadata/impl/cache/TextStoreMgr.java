package com.ralnoro.iquery.metadata.impl.cache;

/**
 * Caches the map texts read from the metadata server.
 */
public class TextStoreMgr {
}
