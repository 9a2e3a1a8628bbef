package com.ralnoro.storage.olap;

/** A member property of a level. */
public interface PropertyInterface extends MetadataEntityInterface {

    /** @return the Java class of the property's values. */
    public Class getDataType() throws OLAPException;

    /**
     * The members of this level carry the property, with values of the class given by getDataType.
     */
    public LevelInterface getLevel() throws OLAPException;
}
