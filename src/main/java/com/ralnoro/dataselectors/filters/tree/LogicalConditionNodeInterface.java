package com.ralnoro.dataselectors.filters.tree;

import com.ralnoro.dataselectors.filters.ConditionalRelationType;
import com.ralnoro.dataselectors.filters.FilterLogicBaseNodeInterface;

/**
 * A node of a filter logic tree that joins its children by AND or OR.
 */
public interface LogicalConditionNodeInterface extends FilterLogicBaseNodeInterface {

    ConditionalRelationType getLogicalCondition();

    void setLogicalCondition(ConditionalRelationType condition);

    /** True for a group that the user made (parentheses), false for one read from metadata. */
    boolean isExplicitlyCreated();
}
