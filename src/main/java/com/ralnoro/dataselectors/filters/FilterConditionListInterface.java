package com.ralnoro.dataselectors.filters;

import java.util.List;

/**
 * The conditions that a filter item offers.
 */
public interface FilterConditionListInterface extends List {

    /** The conditions (FilterConditionInterface) in their order. */
    List getConditionList();

    /**
     * Replaces the conditions, keeping the order of the given list.
     */
    void setConditionList(List conditions);
}
