package com.ralnoro.dataselectors.filters;

import java.util.List;

/**
 * A leaf of a filter logic tree: a filter item, its qualifiers, a condition and the values to
 * test.
 */
public interface FilterLogicTestNodeInterface extends FilterLogicBaseNodeInterface {

    FilterItemInterface getFilterItem();

    /**
     * In DefaultFilterLogicTestNode this list and the value list may be null, not only empty.
     */
    List getFilterItemQualifiers();

    FilterConditionInterface getCondition();

    List getTestValuesList();
}
