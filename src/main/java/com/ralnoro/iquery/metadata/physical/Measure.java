/*
 * Read-only view of a cube measure's caption, unique name and SAS format; each read may fail with
 * MetadataException.
 */
package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A measure of a cube.
 */
public interface Measure extends OlapItem {

    String getMeasureCaption() throws MetadataException;

    String getMeasureUniqueName() throws MetadataException;

    String getSasFormat() throws MetadataException;
}
