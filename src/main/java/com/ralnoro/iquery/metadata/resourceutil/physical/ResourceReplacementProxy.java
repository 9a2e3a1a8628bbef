package com.ralnoro.iquery.metadata.resourceutil.physical;

/**
 * Stands in for a replaced physical resource.
 */
public class ResourceReplacementProxy {
}
