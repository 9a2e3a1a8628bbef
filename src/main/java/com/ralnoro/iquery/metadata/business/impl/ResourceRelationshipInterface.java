package com.ralnoro.iquery.metadata.business.impl;

/**
 * A relationship between resources of a map.
 */
public interface ResourceRelationshipInterface {
}
