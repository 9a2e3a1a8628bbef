package com.ralnoro.iquery.metadata.business;

/**
 * A lookup that runs a query for the values.
 */
public interface LookupByQuery extends Lookup {

}
