package com.ralnoro.storage.olap.tree;

import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataEntityInterface;
import com.ralnoro.storage.olap.OLAPException;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node that holds an OLAP metadata entity (or a plain label). A node of a member tree
 * reads the children of its member when they are first asked for.
 */
public class MetadataEntityTreeNode extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 1L;

    /** A tree of members: levels and members have their members as children. */
    public static final int MEMBER_TREE = 1;

    /** A tree of entities only: no member children are read. */
    public static final int ENTITY_TREE = 0;

    private final int treeType;

    private boolean childrenLoaded;

    public MetadataEntityTreeNode() {
        this((Object) null, ENTITY_TREE);
    }

    public MetadataEntityTreeNode(String label) {
        this((Object) label, ENTITY_TREE);
    }

    public MetadataEntityTreeNode(MetadataEntityInterface entity) {
        this((Object) entity, ENTITY_TREE);
    }

    public MetadataEntityTreeNode(Object userObject, int treeType) {
        super(userObject);
        this.treeType = treeType;
        // Label nodes and nodes of an entity tree count as loaded from the start. Only an entity
        // in a member tree ever reads members.
        childrenLoaded = !(userObject instanceof MetadataEntityInterface) || treeType != MEMBER_TREE;
    }

    public int getTreeType() {
        return treeType;
    }

    /** @return the entity held, or null for a label node */
    public MetadataEntityInterface getEntity() {
        Object object = getUserObject();
        return object instanceof MetadataEntityInterface ? (MetadataEntityInterface) object : null;
    }

    /** @return the members under this node's entity; none unless overridden or a member */
    protected MemberInterface[] loadMembers() throws OLAPException {
        Object object = getUserObject();
        return object instanceof MemberInterface ? ((MemberInterface) object).getChildren() : new MemberInterface[0];
    }

    private void loadChildren() {
        if (childrenLoaded) {
            return;
        }
        // The flag is set before reading. A read that fails is then not retried, and repeated
        // calls never add the children twice.
        childrenLoaded = true;
        try {
            MemberInterface[] members = loadMembers();
            for (int i = 0; i < members.length; i++) {
                // Children keep the tree type, so in a member tree each member reads its own
                // children when first asked.
                add(new MetadataEntityTreeNode(members[i], treeType));
            }
        }
        catch (OLAPException ex) {
            // a node whose members cannot be read shows no children
        }
    }

    public int getChildCount() {
        loadChildren();
        return super.getChildCount();
    }

    public javax.swing.tree.TreeNode getChildAt(int index) {
        loadChildren();
        return super.getChildAt(index);
    }

    public boolean isLeaf() {
        // Asking whether a node is a leaf loads its children, so it reads the member's children
        // from the server on first call.
        return getChildCount() == 0;
    }

    /** @return the label of the entity, or the label held */
    public String toString() {
        MetadataEntityInterface entity = getEntity();
        if (entity == null) {
            return getUserObject() == null ? "" : getUserObject().toString();
        }
        try {
            String label = entity.getLabel();
            // A null label falls back to the entity's name.
            return label != null ? label : entity.getName();
        }
        catch (OLAPException ex) {
            return String.valueOf(entity);
        }
    }
}
