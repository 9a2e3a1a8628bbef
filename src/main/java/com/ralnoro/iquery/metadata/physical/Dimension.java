package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A dimension of a cube. A dimension of type 1 is the measure dimension.
 */
public interface Dimension extends OlapItem {

    /**
     * The getDimensionType value of the measure dimension.
     */
    int MEASURE_DIMENSION = 1;

    String getDimensionName() throws MetadataException;

    int getDimensionType() throws MetadataException;

    /** The name of the default hierarchy. */
    String getDefaultHierarchy() throws MetadataException;

    List getHierarchies() throws MetadataException;

    Cube getOwningCube() throws MetadataException;

    String getUniqueNameWithHierarchyAllMember() throws MetadataException;

    /**
     * Public here so callers can clone through the interface, since Object.clone is protected.
     */
    Object clone() throws CloneNotSupportedException;
}
