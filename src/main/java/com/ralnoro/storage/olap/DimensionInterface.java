package com.ralnoro.storage.olap;

/** A dimension of a cube. Type 1 is a time dimension, 2 the measures, 4 any other. */
public interface DimensionInterface extends MetadataEntityInterface {

    public int getType() throws OLAPException;

    public CubeInterface getCube() throws OLAPException;

    public MetadataInterface getMetadata() throws OLAPException;

    public HierarchyInterface[] getHierarchies() throws OLAPException;
}
