package com.ralnoro.dataselectors;

import java.util.Map;

/**
 * A selector model that writes the user's choice into its query when the selector commits.
 */
public interface SelectorCommitInterface {

    /**
     * Writes the user's choice.
     * @return the event information of the commit, or null for none
     */
    public Map commit();
}
