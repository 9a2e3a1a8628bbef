/*
 * Maps each filter set member to its rule items in a LinkedHashMap, so getMembers and the written
 * XML follow the order of first insertion. Writing splits the map into two parallel lists, the
 * members under "Items" and the rule items under "RulesMap". Reading pairs them back by index, so
 * the i-th member gets the i-th rule items.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.FilterSetRuleItems;
import com.ralnoro.iquery.metadata.business.FilterSetRules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The rules of a filter set: for each member (a data source, a data item...), its rule
 * items. Members keep the order in which they were put.
 */
public class FilterSetRulesImpl extends AbstractBusinessModelObject implements FilterSetRules {

    /**
     * Putting a member that is already a key replaces its items but keeps its place in the order.
     */
    private final Map _rules = new LinkedHashMap();

    public FilterSetRulesImpl() {}

    protected String getDefaultIDPrefix() {
        return "FilterSetRules";
    }

    protected String getDefinitionElementName() {
        return "FilterSetRules";
    }

    public FilterSetRuleItems get(FilterSetMember member) {
        return (FilterSetRuleItems)_rules.get(member);
    }

    public void put(FilterSetMember member, FilterSetRuleItems items) {
        _rules.put(member, items);
    }

    public boolean containsMember(FilterSetMember member) {
        return _rules.containsKey(member);
    }

    public FilterSetMember[] getMembers() {
        // A new array sized to the map, so changing it does not change the rules.
        return (FilterSetMember[])_rules.keySet().toArray(new FilterSetMember[_rules.size()]);
    }

    public void clear() {
        _rules.clear();
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        // Both keys and values are reported, so replacement reaches members as well as their rule
        // items.
        intoList.addAll(_rules.keySet());
        intoList.addAll(_rules.values());
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        replaceInJavaMap(_rules, oldObject, newObject);
        // If the old member is still a key, its entry is re-keyed under the new object with the
        // same items; remove then put moves it to the end, so members A, B, C with A replaced by D
        // become B, C, D.
        if (oldObject instanceof FilterSetMember && _rules.containsKey(oldObject)) {
            Object items = _rules.remove(oldObject);
            _rules.put(newObject, items);
        }
    }

    /** Members and their rule items are written as two lists in the same order. */
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // keySet and values iterate in the same order, which keeps index i of both lists paired.
        writeRelatedObjects(new ArrayList(_rules.keySet()), thisElement, writingContext, "Items");
        writeRelatedObjects(new ArrayList(_rules.values()), thisElement, writingContext, "RulesMap");
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        List members = riHolder.consumeObjects("Items", FilterSetMember.class);
        List items = riHolder.consumeObjects("RulesMap", FilterSetRuleItems.class);
        // Clearing first makes reading replace any earlier entries instead of adding to them.
        _rules.clear();
        // With lists of different lengths the extra entries of the longer one are dropped: 3
        // members and 2 rule items give 2 entries.
        for (int i = 0; i < members.size() && i < items.size(); i++) {
            _rules.put(members.get(i), items.get(i));
        }
    }
}
