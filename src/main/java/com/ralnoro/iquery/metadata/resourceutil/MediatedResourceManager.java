package com.ralnoro.iquery.metadata.resourceutil;

/**
 * Finds replacement resources on the metadata server for a map's resources.
 */
public class MediatedResourceManager {
}
