package com.ralnoro.iquery.metadata.business;

/**
 * What a filter set holds rules for: a data source.
 */
public interface FilterSetMember {

}
