/*
 * Adds a setter for each part of a test node (label, description, item, qualifiers, condition and
 * values) so that an editor can change a node in place.
 */
package com.ralnoro.dataselectors.filters;

import java.util.List;

/**
 * A test node whose parts the user can change.
 */
public interface FilterLogicEditableTestNodeInterface extends FilterLogicTestNodeInterface {

    void setFilterLabel(String label);

    void setFilterDescription(String description);

    void setFilterItem(FilterItemInterface item);

    void setFilterItemQualifiers(List qualifiers);

    void setCondition(FilterConditionInterface condition);

    void setTestValuesList(List values);
}
