package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A key of a table: the columns it is made of.
 */
public interface Key extends PhysicalResource {

    List getColumns() throws MetadataException;
}
