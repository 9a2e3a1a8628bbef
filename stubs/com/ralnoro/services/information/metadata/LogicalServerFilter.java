/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.information.Filter;

/** A search for the logical servers of a repository. */
public class LogicalServerFilter extends Filter {
    public LogicalServerFilter() {
        setType("LogicalServer");
    }
}
