/*
 * Holds one leaf test of a filter logic tree: a filter item, an optional list of qualifiers, a
 * condition and the values to test. The qualifier and value lists are copied into new ArrayLists
 * by every constructor and setter, so later changes to the caller's list do not reach the node.
 * The item and condition are kept by reference. The copy constructor and newCopy build a node with
 * the same user object, label, description and parts, and getAllowsChildren returning false keeps
 * the node a leaf.
 */
package com.ralnoro.dataselectors.filters;

import java.util.ArrayList;
import java.util.List;

/**
 * A test of a filter logic tree: a filter item, its qualifiers, a condition and the values
 * to test.
 */
public class DefaultFilterLogicTestNode extends AbstractFilterLogicBaseNode implements FilterLogicEditableTestNodeInterface {

    private FilterItemInterface filterItem;
    private List filterItemQualifiers;
    private FilterConditionInterface condition;
    private List testValues;

    public DefaultFilterLogicTestNode() {
    }

    public DefaultFilterLogicTestNode(Object userObject) {
        super(userObject);
    }

    /** A copy of the node's test (user object, label, description, item, condition, values). */
    public DefaultFilterLogicTestNode(FilterLogicTestNodeInterface node) {
        // The user object goes to the superclass constructor; a null source gives a node with a
        // null user object and no other part set.
        super(node == null ? null : node.getUserObject());
        if (node != null) {
            setFilterLabel(node.getFilterLabel());
            setFilterDescription(node.getFilterDescription());
            filterItem = node.getFilterItem();
            setFilterItemQualifiers(node.getFilterItemQualifiers());
            condition = node.getCondition();
            setTestValuesList(node.getTestValuesList());
        }
    }

    public DefaultFilterLogicTestNode(FilterItemInterface filterItem, List qualifiers, FilterConditionInterface condition, List values) {
        this.filterItem = filterItem;
        setFilterItemQualifiers(qualifiers);
        this.condition = condition;
        setTestValuesList(values);
    }

    public FilterItemInterface getFilterItem() {
        return filterItem;
    }

    public void setFilterItem(FilterItemInterface item) {
        filterItem = item;
    }

    public List getFilterItemQualifiers() {
        return filterItemQualifiers;
    }

    public void setFilterItemQualifiers(List qualifiers) {
        filterItemQualifiers = qualifiers == null ? null : new ArrayList(qualifiers);
    }

    public FilterConditionInterface getCondition() {
        return condition;
    }

    public void setCondition(FilterConditionInterface condition) {
        this.condition = condition;
    }

    public List getTestValuesList() {
        return testValues;
    }

    public void setTestValuesList(List values) {
        testValues = values == null ? null : new ArrayList(values);
    }

    protected AbstractFilterLogicBaseNode newCopy() {
        return new DefaultFilterLogicTestNode(this);
    }

    /** A test node has no children. */
    public boolean getAllowsChildren() {
        return false;
    }

    public String toString() {
        StringBuffer text = new StringBuffer();
        // Joins the item label, condition label and values with spaces; e.g. item "Region",
        // condition "equals" and values [East, West] give "Region equals [East, West]". A null
        // item gives an empty start, and a null or empty value list adds nothing.
        text.append(filterItem == null ? "" : filterItem.getItemLabel());
        if (condition != null) {
            text.append(' ').append(condition.getConditionLabel());
        }
        if (testValues != null && !testValues.isEmpty()) {
            text.append(' ').append(testValues);
        }
        return text.toString();
    }
}
