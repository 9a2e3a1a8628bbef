package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A cube of an OLAP schema.
 */
public interface Cube extends PhysicalResource {

    String getCubeName() throws MetadataException;

    List getDimensions() throws MetadataException;

    /** The measures, as Measure objects. */
    List getMeasures() throws MetadataException;

    OlapSchema getOwningOlapSchema() throws MetadataException;
}
