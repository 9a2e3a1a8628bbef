package com.ralnoro.storage.olap.tree;

import com.ralnoro.storage.olap.MetadataEntityInterface;

import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

/** A tree model of OLAP metadata: entity nodes under a root node. */
public class MetadataTreeModel extends DefaultTreeModel {

    private static final long serialVersionUID = 1L;

    public MetadataTreeModel(MetadataEntityTreeNode root) {
        super(root);
    }

    /** Puts a node for each dimension under the root. */
    public void setDimensionNodes(List dimensions) {
        setEntityNodes(dimensions);
    }

    /** Puts a node for each hierarchy under the root. */
    public void setHierarchyNodes(List hierarchies) {
        setEntityNodes(hierarchies);
    }

    /** Puts a node for each level under the root. */
    public void setLevelNodes(List levels) {
        setEntityNodes(levels);
    }

    /**
     * The root's children are all replaced. Each element must be a MetadataEntityInterface, or the
     * cast throws. The nodes are entity-tree nodes, so no members are read under them. reload
     * tells listeners that the whole tree changed.
     */
    private void setEntityNodes(List entities) {
        MetadataEntityTreeNode root = (MetadataEntityTreeNode) getRoot();
        root.removeAllChildren();
        for (Iterator it = entities.iterator(); it.hasNext();) {
            root.add(new MetadataEntityTreeNode((MetadataEntityInterface) it.next()));
        }
        reload();
    }
}
