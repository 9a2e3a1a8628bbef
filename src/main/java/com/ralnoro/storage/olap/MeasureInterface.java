package com.ralnoro.storage.olap;

/** A measure of a cube. */
public interface MeasureInterface extends MetadataEntityInterface {

    /** @return the format that the measure's values are shown with, or null. */
    public String getFormat() throws OLAPException;
}
