package com.ralnoro.iquery.metadata.resourceutil.physical;

/**
 * The kinds of external (physical) resources.
 */
public class ExternalResourceType {
}
