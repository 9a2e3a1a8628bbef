/*
 * Keeps one filter set's rules object and never lets it be null: both the setter and XML reading
 * turn a null rules object into an empty FilterSetRulesImpl. Lookups by member go straight to that
 * rules object. The rules are written under the "PreQueryRules" relationship and read back by the
 * same name, so the two names must stay equal.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.FilterSet;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.FilterSetRuleItems;
import com.ralnoro.iquery.metadata.business.FilterSetRules;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A filter set: a business rule that gives, for each member (data source, data item...), the
 * filters to apply before any query of the map reads it.
 */
public class FilterSetImpl extends AbstractBusinessModelObject implements FilterSet {

    /**
     * Starts out empty, so a newly built filter set answers getFilterSetRuleItems without a null
     * check.
     */
    private FilterSetRules _rules = new FilterSetRulesImpl();

    public FilterSetImpl() {}

    FilterSetImpl(AbstractBusinessModel model) {
        super(model);
    }

    protected String getDefaultIDPrefix() {
        return "FilterSet";
    }

    protected String getDefinitionElementName() {
        return "FilterSet";
    }

    /**
     * With the default rules object, a member that was never put gives null.
     */
    public FilterSetRuleItems getFilterSetRuleItems(FilterSetMember member) {
        return _rules.get(member);
    }

    public FilterSetRules getFilterSetRules() {
        return _rules;
    }

    public void setFilterSetRules(FilterSetRules rules) throws MetadataException {
        changeableCheck();
        // changeableCheck runs first, so a refused change leaves the old rules and fires no event;
        // null stands for empty rules.
        _rules = rules == null ? new FilterSetRulesImpl() : rules;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    /**
     * The rules object is the only direct reference, so traversals go down through it.
     */
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        intoList.add(_rules);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        // The cast requires whatever replace returns to be a FilterSetRules.
        _rules = (FilterSetRules)replace(_rules, oldObject, newObject);
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObject(_rules, thisElement, writingContext, "PreQueryRules");
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        FilterSetRules rules = (FilterSetRules)riHolder.consumeObject("PreQueryRules");
        // A null result becomes empty rules here too, so a read filter set keeps the non-null
        // rule.
        _rules = rules == null ? new FilterSetRulesImpl() : rules;
    }
}
