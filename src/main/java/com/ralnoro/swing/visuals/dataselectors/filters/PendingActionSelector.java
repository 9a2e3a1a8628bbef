package com.ralnoro.swing.visuals.dataselectors.filters;

/**
 * A filter selector that remembers the last action the user took, so that its command can
 * tell a field edit from other actions.
 */
public interface PendingActionSelector {

    /** @return the last action, or null */
    public String getPendingAction();

    /**
     * Stores the action that getPendingAction hands back to the command.
     */
    public void setPendingAction(String action);
}
