package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A unique key, with the foreign keys that refer to it.
 */
public interface UniqueKey extends TableRelationshipKey {

    /**
     * The foreign keys that refer to this key, as a raw list.
     */
    List getForeignKeys() throws MetadataException;
}
