package com.ralnoro.swing.visuals.dataselectors.dataitems;

import com.ralnoro.dataselectors.dataitems.DataItemTreeNodeInfo;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node that can be disabled: a disabled node is shown but cannot be chosen. A node
 * over a {@link DataItemTreeNodeInfo} keeps the info's enabled state.
 */
public class DisabledNode extends DefaultMutableTreeNode {

    /**
     * Starts enabled; the constructor replaces this with the info's own state when the user object
     * is a DataItemTreeNodeInfo.
     */
    private boolean enabled = true;

    public DisabledNode(Object userObject) {
        super(userObject);
        if (userObject instanceof DataItemTreeNodeInfo) {
            enabled = ((DataItemTreeNodeInfo) userObject).isEnabled();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // The state is passed on to the info as well, which is where the constructor reads it
        // from.
        if (getUserObject() instanceof DataItemTreeNodeInfo) {
            ((DataItemTreeNodeInfo) getUserObject()).setEnabled(enabled);
        }
    }
}
