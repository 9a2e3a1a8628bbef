package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * An OLAP schema: the cubes that a set of OLAP servers serve.
 */
public interface OlapSchema extends PhysicalResource {

    List getCubes() throws MetadataException;

    /** The servers that serve the schema, as SoftwareServer objects. */
    List getSoftwareServers() throws MetadataException;
}
