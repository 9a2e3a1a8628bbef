package com.ralnoro.iquery.metadata.physical;

/**
 * A key that relates tables (unique, primary or foreign).
 */
public interface TableRelationshipKey extends Key {
}
