package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.storage.olap.MetadataInterface;

/**
 * The members of an OLAP dimension or hierarchy data item, both as filter values (its top
 * members) and as a member tree to pick from.
 */
public class OLAPMemberValueAndTreeModel extends OLAPMemberTreeModel {

    public OLAPMemberValueAndTreeModel(DataItem item, MetadataInterface metadata) throws MetadataException {
        // Leaves the root's value getter as the superclass set it, unlike
        // OLAPLevelMemberTreeModel.
        super(item, metadata);
    }
}
