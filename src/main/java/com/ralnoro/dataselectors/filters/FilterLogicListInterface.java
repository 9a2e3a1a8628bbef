package com.ralnoro.dataselectors.filters;

import java.util.List;

/**
 * A list of filter test nodes, edited in place and written back by commitChanges.
 */
public interface FilterLogicListInterface {

    /** The test nodes (FilterLogicTestNodeInterface); changes to it change the filters. */
    List getFilterList();

    /**
     * Writes the edits in the list back to the root filter object.
     */
    boolean commitChanges();

    Object getRootFilterObject();
}
