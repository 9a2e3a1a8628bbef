package com.ralnoro.iquery.metadata.business;

/**
 * The key relationships between the data source tables of an information map.
 */
public interface KeyRelationships extends BusinessModelObject {

}
