package com.ralnoro.iquery.metadata.business;

/**
 * The base of the objects of the business model, that a model writes and reads back.
 */
public interface Base {
}
