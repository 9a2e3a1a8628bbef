package com.ralnoro.storage.olap.tree;

import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.OLAPException;

/** A tree node for a level; in a member tree its children are the level's members. */
public class LevelNode extends MetadataEntityTreeNode {

    private static final long serialVersionUID = 1L;

    public LevelNode(LevelInterface level, int treeType) {
        super(level, treeType);
    }

    /**
     * In a member tree, the children of a level node are all the level's members, in the order
     * getMembers returns them.
     */
    protected MemberInterface[] loadMembers() throws OLAPException {
        return ((LevelInterface) getUserObject()).getMembers();
    }
}
