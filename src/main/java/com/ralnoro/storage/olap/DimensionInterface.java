package com.ralnoro.storage.olap;

/** A dimension of a cube. Type 0 is a regular dimension, 1 a time dimension, 2 the measures. */
public interface DimensionInterface extends MetadataEntityInterface {

    /**
     * Compare the type with 2 to tell the measures dimension from the regular and time dimensions.
     */
    public int getType() throws OLAPException;

    public CubeInterface getCube() throws OLAPException;

    public MetadataInterface getMetadata() throws OLAPException;

    public HierarchyInterface[] getHierarchies() throws OLAPException;
}
