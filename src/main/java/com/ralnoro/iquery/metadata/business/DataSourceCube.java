/*
 * Extends DataSource with the cube-specific view: the physical Cube and its owning OlapSchema, the
 * access path to its OLAP data, and lists of dimensions and measures. Only getCubeName declares
 * MetadataException.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.AccessPathToOlapData;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import java.util.List;

/**
 * An OLAP cube used as a data source.
 */
public interface DataSourceCube extends DataSource {

    AccessPathToOlapData getAccessPath();

    Cube getCube();

    String getCubeName() throws MetadataException;

    String getCubeType();

    List getDimensions();

    List getMeasures();

    OlapSchema getOwningOlapSchema();
}
