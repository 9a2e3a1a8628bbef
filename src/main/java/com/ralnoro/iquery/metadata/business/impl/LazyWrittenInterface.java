package com.ralnoro.iquery.metadata.business.impl;

/**
 * Marks objects that are always written as references, their definition being written elsewhere.
 */
public interface LazyWrittenInterface {
}
