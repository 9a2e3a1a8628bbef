package com.ralnoro.iquery.metadata.physical;

/**
 * The key made of the columns of an index.
 */
public interface IndexKey extends Key {
}
