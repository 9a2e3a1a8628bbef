package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A hierarchy of a dimension, with its levels from the top down.
 */
public interface Hierarchy extends OlapItem {

    String getHierarchyName() throws MetadataException;

    String getHierarchyCaption() throws MetadataException;

    String getHierarchyUniqueName() throws MetadataException;

    /** The unique name of the all member. */
    String getAllMember() throws MetadataException;

    List getLevels() throws MetadataException;

    /**
     * Public here so callers can clone through the interface, since Object.clone is protected.
     */
    Object clone() throws CloneNotSupportedException;
}
