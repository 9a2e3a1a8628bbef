package com.ralnoro.iquery.metadata.resourceutil.physical;

/**
 * Replaces one physical resource of a map by another.
 */
public class BasicResourceReplacementMediator {
}
