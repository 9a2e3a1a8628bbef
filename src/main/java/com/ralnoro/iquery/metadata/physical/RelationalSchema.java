/*
 * Declares the schema type whose tables are read from metadata and may throw MetadataException.
 */
package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A relational schema holding tables.
 */
public interface RelationalSchema extends PhysicalResource {

    List getTables() throws MetadataException;
}
