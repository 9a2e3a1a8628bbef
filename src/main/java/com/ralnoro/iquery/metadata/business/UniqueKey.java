package com.ralnoro.iquery.metadata.business;

/**
 * A unique key of a data source table of an information map.
 */
public interface UniqueKey extends BusinessModelObject {

}
