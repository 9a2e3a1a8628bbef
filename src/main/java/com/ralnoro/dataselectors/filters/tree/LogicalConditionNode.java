/*
 * A tree node that combines its children with one relation, either AND or OR. It also records
 * whether the user made it as a group. That flag is what SimpleFilterLogicTree uses to tell a user
 * group apart from the implicit node that only joins leaves.
 */
package com.ralnoro.dataselectors.filters.tree;

import com.ralnoro.dataselectors.filters.AbstractFilterLogicBaseNode;
import com.ralnoro.dataselectors.filters.ConditionalRelationType;

/**
 * A node of a filter logic tree that joins its children by AND or OR.
 */
public class LogicalConditionNode extends AbstractFilterLogicBaseNode implements LogicalConditionNodeInterface {

    private ConditionalRelationType logicalCondition;
    /**
     * True marks a group the user made, which merging code must keep; false marks a node that
     * editing code may reuse, flatten or collapse.
     */
    private boolean explicitlyCreated;

    public LogicalConditionNode(ConditionalRelationType logicalCondition, boolean explicitlyCreated, Object userObject) {
        super(userObject);
        this.logicalCondition = logicalCondition;
        this.explicitlyCreated = explicitlyCreated;
    }

    public LogicalConditionNode(ConditionalRelationType logicalCondition) {
        // Nodes made this way are implicit, with no user object.
        this(logicalCondition, false, null);
    }

    public ConditionalRelationType getLogicalCondition() {
        return logicalCondition;
    }

    public void setLogicalCondition(ConditionalRelationType condition) {
        logicalCondition = condition;
    }

    public boolean isExplicitlyCreated() {
        return explicitlyCreated;
    }

    public void setExplicitlyCreated(boolean explicitlyCreated) {
        this.explicitlyCreated = explicitlyCreated;
    }

    protected AbstractFilterLogicBaseNode newCopy() {
        // Copies the relation, the flag and the user object; the relation object itself is shared,
        // not duplicated.
        return new LogicalConditionNode(logicalCondition, explicitlyCreated, getUserObject());
    }

    public String toString() {
        return String.valueOf(logicalCondition);
    }
}
