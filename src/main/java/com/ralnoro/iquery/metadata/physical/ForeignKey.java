package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A foreign key and the unique key it refers to.
 */
public interface ForeignKey extends TableRelationshipKey {

    UniqueKey getUniqueKey() throws MetadataException;

    /** Column[2] pairs: the unique key's column, then the matching foreign key column. */
    List getColumnPairs() throws MetadataException;
}
