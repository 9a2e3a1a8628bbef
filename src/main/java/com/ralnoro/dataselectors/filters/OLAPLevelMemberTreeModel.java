package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.storage.olap.MetadataInterface;

/**
 * The members of an OLAP level data item, shown as a tree: each member under the path of its
 * ancestors, shared ancestors merged.
 */
public class OLAPLevelMemberTreeModel extends OLAPMemberTreeModel {

    public OLAPLevelMemberTreeModel(DataItem item, MetadataInterface metadata) throws MetadataException {
        super(item, metadata);
        OLAPMemberDeferredRetrievalTreeNode root = (OLAPMemberDeferredRetrievalTreeNode) getRoot();
        // Replaces the root's value getter with one for this level item; the root must be an
        // OLAPMemberDeferredRetrievalTreeNode or the cast throws.
        root.setValueGetter(root.new LevelDataItemValueGetter(item));
    }
}
