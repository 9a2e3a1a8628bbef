package com.ralnoro.storage.olap;

/** A hierarchy of a dimension. Structure 1 is balanced, 2 ragged, 3 unbalanced (parent-child). */
public interface HierarchyInterface extends MetadataEntityInterface {

    /**
     * In an unbalanced hierarchy (3), leaves sit at different depths, so a member's level depth
     * does not tell how far it is from the leaves.
     */
    public int getStructure() throws OLAPException;

    public DimensionInterface getDimension() throws OLAPException;

    public LevelInterface[] getLevels() throws OLAPException;

    /** @return the member on top of the hierarchy (the first member of the first level). */
    public MemberInterface getTopMember() throws OLAPException;

    /** @return the member used when the hierarchy is not on an axis. */
    public MemberInterface getDefaultMember() throws OLAPException;
}
