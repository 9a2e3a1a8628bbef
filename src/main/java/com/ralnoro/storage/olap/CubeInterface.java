package com.ralnoro.storage.olap;

/** A cube of the OLAP metadata. */
public interface CubeInterface extends MetadataEntityInterface {

    /** @return true when detail rows can be read from the cube (show detail). */
    public boolean isDrillThroughEnabled() throws OLAPException;
}
