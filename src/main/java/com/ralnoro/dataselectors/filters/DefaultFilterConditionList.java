/*
 * Holds the conditions that a filter item offers, with the list itself as the condition list. Each
 * constructor and setter replaces the whole content, and a null array or collection leaves it
 * empty.
 */
package com.ralnoro.dataselectors.filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The conditions that a filter item offers.
 */
public class DefaultFilterConditionList extends ArrayList implements FilterConditionListInterface {

    public DefaultFilterConditionList() {
    }

    public DefaultFilterConditionList(Collection conditions) {
        setConditionList(conditions);
    }

    public DefaultFilterConditionList(FilterConditionInterface[] conditions) {
        setConditionList(conditions == null ? null : Arrays.asList(conditions));
    }

    public List getConditionList() {
        return this;
    }

    /**
     * The cast picks the private Collection overload; without it this call would select itself and
     * recurse.
     */
    public void setConditionList(List conditions) {
        setConditionList((Collection) conditions);
    }

    /**
     * Clears first, so a second call replaces the conditions rather than appending to them.
     */
    private void setConditionList(Collection conditions) {
        clear();
        if (conditions != null) {
            addAll(conditions);
        }
    }
}
