package com.ralnoro.storage.olap;

/** A level of a hierarchy. The depth of the top level is 0. */
public interface LevelInterface extends MetadataEntityInterface {

    /** @return the level type: 0 a regular level; time levels are bits from 32 (years), 64 (half years), 128 (quarters), 256 (months) up to 16384 */
    public int getType() throws OLAPException;

    public int getDepth() throws OLAPException;

    public HierarchyInterface getHierarchy() throws OLAPException;

    /**
     * getMembers(0, -1) reads all getMemberCount() members of the level.
     */
    public int getMemberCount() throws OLAPException;

    public MemberInterface[] getMembers() throws OLAPException;

    /** @return count members from the index start; a negative count reads to the end. */
    public MemberInterface[] getMembers(int start, int count) throws OLAPException;
}
