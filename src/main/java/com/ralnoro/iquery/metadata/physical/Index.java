package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * An index of a table.
 */
public interface Index extends PhysicalResource {

    IndexKey getKey() throws MetadataException;
}
