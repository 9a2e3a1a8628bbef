package com.ralnoro.storage.olap;

/** A member of a level. Type 1 is a regular member, 2 the all member, 3 a measure, 4 a formula. */
public interface MemberInterface extends MetadataEntityInterface {

    public int getType() throws OLAPException;

    public LevelInterface getLevel() throws OLAPException;

    /**
     * A count of 0 marks a leaf without reading the children.
     */
    public int getChildCount() throws OLAPException;

    public MemberInterface[] getChildren() throws OLAPException;
}
