package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A level of a hierarchy.
 */
public interface Level extends OlapItem {

    String getLevelName() throws MetadataException;

    String getLevelCaption() throws MetadataException;

    String getLevelUniqueName() throws MetadataException;

    int getLevelNumber() throws MetadataException;

    /** The members of the level, as Member objects. */
    List getMembers() throws MetadataException;

    String getUniqueNameWithHierarchyAllMember() throws MetadataException;

    String getSasFormat() throws MetadataException;
}
