package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.FilterSetRuleItems;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The rule items of one filter set member: filters (and nested rule item lists) that apply
 * together (an intersection, AND) or as alternatives (a union, OR).
 */
public class FilterSetRuleItemsImpl extends AbstractBusinessModelObject implements FilterSetRuleItems {

    /**
     * Entries are filters or nested FilterSetRuleItems; toFilter casts every other entry to
     * FilterItem.
     */
    private List _items = new ArrayList();
    private boolean _isUnion;

    public FilterSetRuleItemsImpl() {}

    public FilterSetRuleItemsImpl(List items, boolean isUnion) {
        // The list is copied, so later changes to the caller's list do not reach these rule items.
        _items = items == null ? new ArrayList() : new ArrayList(items);
        _isUnion = isUnion;
    }

    protected String getDefaultIDPrefix() {
        return "FilterSetRuleItems";
    }

    protected String getDefinitionElementName() {
        return "FilterSetRuleItems";
    }

    public List getList() {
        return new ArrayList(_items);
    }

    public boolean isUnionList() {
        return _isUnion;
    }

    public int size() {
        return _items.size();
    }

    /**
     * The same rule items with nested lists of the same kind (union in union, intersection in
     * intersection) merged into their parent, and empty nested lists dropped. A list that holds
     * only one nested list becomes that list.
     */
    public static FilterSetRuleItems flattenFilterSetRuleItems(FilterSetRuleItems items) {
        if (items == null) {
            return null;
        }
        List out = new ArrayList();
        List list = items.getList();
        for (int i = 0; i < list.size(); i++) {
            Object obj = list.get(i);
            if (obj instanceof FilterSetRuleItems) {
                FilterSetRuleItems nested = flattenFilterSetRuleItems((FilterSetRuleItems)obj);
                if (nested == null || nested.size() == 0) {
                    continue;
                }
                // AND or OR over one entry is that entry, so a single-entry list merges whatever
                // its kind. Example: OR[A, AND[B]] becomes OR[A, B].
                if (nested.isUnionList() == items.isUnionList() || nested.size() == 1) {
                    addButNoDuplicates(out, nested.getList());
                    continue;
                }
                obj = nested;
            }
            // Duplicates are dropped by equals(); A AND A, like A OR A, is just A.
            if (!out.contains(obj)) {
                out.add(obj);
            }
        }
        // A lone nested list replaces its parent and keeps its own kind: AND[OR[A, B]] gives OR[A,
        // B]. A lone filter is still wrapped.
        if (out.size() == 1 && out.get(0) instanceof FilterSetRuleItems) {
            return (FilterSetRuleItems)out.get(0);
        }
        // The input is not changed; a new object is built even when nothing was merged.
        return new FilterSetRuleItemsImpl(out, items.isUnionList());
    }

    /**
     * Adds the rule items to the query's filter list: each filter of an intersection as a
     * filter of its own, a union as one OR-ed compound filter. Returns true when the list
     * changed.
     */
    public static boolean mergeIntoFilterList(DataSelection query, List filters, FilterSetRuleItems items) throws MetadataException {
        boolean changed = false;
        if (items == null) {
            return false;
        }
        // A union stays one compound filter, so its alternatives are not added as separate
        // entries.
        if (items.isUnionList()) {
            FilterItem filter = toFilter(query, items);
            // toFilter gives null for a union without usable entries; then nothing is added.
            if (filter != null && !filters.contains(filter)) {
                filters.add(filter);
                changed = true;
            }
        }
        else {
            List list = items.getList();
            for (int i = 0; i < list.size(); i++) {
                Object obj = list.get(i);
                if (obj instanceof FilterSetRuleItems) {
                    // A nested intersection adds its filters one by one, a nested union one
                    // compound; any change sets the result.
                    changed |= mergeIntoFilterList(query, filters, (FilterSetRuleItems)obj);
                }
                else if (obj != null && !filters.contains(obj)) {
                    filters.add(obj);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /** One filter for the rule items: its entries joined by OR (union) or AND. */
    private static FilterItem toFilter(DataSelection query, FilterSetRuleItems items) throws MetadataException {
        FilterItem out = null;
        List list = items.getList();
        for (int i = 0; i < list.size(); i++) {
            Object obj = list.get(i);
            FilterItem next = obj instanceof FilterSetRuleItems ? toFilter(query, (FilterSetRuleItems)obj) : (FilterItem)obj;
            if (next == null) {
                continue;
            }
            // Entries chain to the left: [A, B, C] in a union gives (A OR B) OR C. One entry is
            // returned as it is; none gives null.
            if (out == null) {
                out = next;
            }
            else {
                CompoundFilter compound = query.newCompoundFilter();
                compound.setLeftFilter(out);
                compound.setRightFilter(next);
                compound.setRelationType(items.isUnionList() ? ConditionalRelationType.OR : ConditionalRelationType.AND);
                out = compound;
            }
        }
        return out;
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        intoList.addAll(_items);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        replaceInList(_items, oldObject, newObject);
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        setBooleanAttr(thisElement, "isUnionList", _isUnion, false);
        writeRelatedObjects(_items, thisElement, writingContext, "Items");
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        _isUnion = attrsProvider.consumeBooleanAttr("isUnionList", false);
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _items = riHolder.consumeObjects("Items", null);
    }
}
