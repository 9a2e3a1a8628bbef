package com.ralnoro.iquery.metadata.business;

/**
 * A foreign key of an information map between data source tables.
 */
public interface ForeignKey extends BusinessModelObject {

}
