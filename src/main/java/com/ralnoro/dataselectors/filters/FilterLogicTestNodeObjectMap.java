/*
 * Keeps maps from string ids to the objects that one test node editor works with: filter items,
 * the conditions and qualifiers of an item, the conditions of its qualified item, its values,
 * saved filters and qualified measures. Each id is the object's identity hash code in hex, so ids
 * name instances, not equal objects. Each map method clears and refills its own map, except the
 * qualified measure map, which only grows. setTestNode refills the condition and qualifier maps
 * from the node's item. The mapValues methods also keep the item, the values object and the
 * fetched list that they mapped.
 */
package com.ralnoro.dataselectors.filters;

import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.util.log.LoggerRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Gives the objects of a filter test node (filter items, conditions, qualifiers, values,
 * saved filters) string ids, so that a selector page can name them and the command can find
 * them again. An id is the object's identity hash in hex.
 */
public class FilterLogicTestNodeObjectMap {

    private FilterLogicEditableTestNodeInterface testNode;
    private final Map filterItemMap = new HashMap();
    private final Map filterConditionMap = new HashMap();
    private final Map filterQualifiedConditionMap = new HashMap();
    private final Map filterQualifierMap = new HashMap();
    private final Map filterValueMap = new HashMap();
    private final Map persistentFilterMap = new HashMap();
    private final Map qualifiedMeasureMap = new HashMap();
    private FilterItemInterface mappedFilterItem;
    private FilterValuesInterface filterValues;
    private List filterValuesList;

    public FilterLogicTestNodeObjectMap() {
    }

    /** The id of an object. */
    public static String getID(Object object) {
        // Uses the identity hash rather than hashCode, so two equal values still get ids of their
        // own; e.g. an object whose identity hash is 255 gets the id "ff".
        return Integer.toHexString(System.identityHashCode(object));
    }

    private static void put(Map map, Collection objects) {
        if (objects != null) {
            for (Iterator i = objects.iterator(); i.hasNext();) {
                Object o = i.next();
                // A null collection adds nothing; an object whose id is already present replaces
                // the earlier entry.
                map.put(getID(o), o);
            }
        }
    }

    public FilterLogicEditableTestNodeInterface getTestNode() {
        return testNode;
    }

    /** Takes the node and maps the conditions and qualifiers of its item. */
    public void setTestNode(FilterLogicEditableTestNodeInterface node) {
        testNode = node;
        // With no node, or a node without an item, the condition and qualifier maps keep their
        // previous contents.
        if (node != null && node.getFilterItem() != null) {
            mapCondition(node.getFilterItem());
            mapQualifier(node.getFilterItem());
        }
    }

    public void mapFilterItems(FilterItemListInterface items) {
        filterItemMap.clear();
        if (items != null) {
            put(filterItemMap, items.getFilterItemList());
        }
    }

    public Map getFilterItemMap() {
        return filterItemMap;
    }

    /** Maps the conditions of the item, and those of its qualified item. */
    public void mapCondition(FilterItemInterface item) {
        // Both condition maps are cleared first, so a null item leaves them empty.
        filterConditionMap.clear();
        filterQualifiedConditionMap.clear();
        if (item == null) {
            return;
        }
        if (item.getConditionList() != null) {
            put(filterConditionMap, item.getConditionList().getConditionList());
        }
        FilterQualifierListInterface qualifiers = item.getQualifierList();
        // The qualified item is asked for with every qualifier the item offers, not those chosen
        // on the node. An item with no qualifiers leaves the qualified condition map empty.
        if (qualifiers != null && !qualifiers.isEmpty()) {
            FilterItemInterface qualified = item.getQualifiedItem(qualifiers.getFilterQualifierList());
            if (qualified != null && qualified.getConditionList() != null) {
                put(filterQualifiedConditionMap, qualified.getConditionList().getConditionList());
            }
        }
    }

    public Map getFilterConditionMap() {
        return filterConditionMap;
    }

    public Map getFilterQualifiedConditionMap() {
        return filterQualifiedConditionMap;
    }

    public void mapQualifier(FilterItemInterface item) {
        filterQualifierMap.clear();
        if (item != null && item.getQualifierList() != null) {
            put(filterQualifierMap, item.getQualifierList().getFilterQualifierList());
        }
    }

    public Map getFilterQualifierMap() {
        return filterQualifierMap;
    }

    /** Keeps a qualified measure that the user made. */
    public void setQualifiedMeasure(FilterQualifierInterface qualifier) {
        if (qualifier != null) {
            // This map is never cleared, so measures from earlier calls stay mapped.
            qualifiedMeasureMap.put(getID(qualifier), qualifier);
        }
    }

    public Map getQualifiedMeasure() {
        return qualifiedMeasureMap;
    }

    /** Maps the values of the item: its actual values, else its possible values. */
    public void mapValues(FilterItemInterface item) {
        // Actual values come first; possible values are used only when the item has no actual
        // values.
        FilterValuesInterface values = item == null ? null : item.getActualValues();
        if (values == null && item != null) {
            values = item.getPossibleValues();
        }
        List list = null;
        if (values != null) {
            try {
                // A threshold of 0 fetches all values at once. If retrieval fails, the error is
                // logged and the list stays null, so the value map ends up empty while the values
                // object is still kept.
                list = values.getFirstValues(0);
            } catch (DataRetrievalError e) {
                LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
            }
        }
        setValues(item, values, list);
    }

    /** Maps the values that the value provider gives for the item. */
    public void mapValues(FilterItemInterface item, ValueProviderInterface provider, Locale locale) {
        // Without a provider, this falls back to the item's own values.
        if (provider == null) {
            mapValues(item);
            return;
        }
        List list = new ArrayList();
        try {
            Object values = provider.getValues(locale);
            // A result that is not a Collection, or a failed call, leaves an empty list, which is
            // still wrapped and mapped.
            if (values instanceof Collection) {
                list.addAll((Collection) values);
            }
        } catch (ValueProviderException e) {
            LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
        }
        // The wrapper uses this same list, so getFilterValues and getFilterValuesList see the same
        // elements.
        setValues(item, new DefaultFilterValueList(list), list);
    }

    /** Maps the members of an OLAP item: its possible values (a member tree). */
    public void mapOLAPValues(FilterItemInterface item) {
        // The reverse of mapValues: possible values come first, and actual values are used only
        // when there are none.
        FilterValuesInterface values = item == null ? null : item.getPossibleValues();
        if (values == null && item != null) {
            values = item.getActualValues();
        }
        List list = null;
        if (values != null) {
            try {
                list = values.getFirstValues(0);
            } catch (DataRetrievalError e) {
                LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
            }
        }
        setValues(item, values, list);
    }

    private void setValues(FilterItemInterface item, FilterValuesInterface values, List list) {
        // Replaces the previous item, values and list, then rebuilds the value map from the list;
        // a null list leaves the map empty.
        mappedFilterItem = item;
        filterValues = values;
        filterValuesList = list;
        filterValueMap.clear();
        put(filterValueMap, list);
    }

    public FilterItemInterface getMappedFilterItem() {
        return mappedFilterItem;
    }

    public FilterValuesInterface getFilterValues() {
        return filterValues;
    }

    public List getFilterValuesList() {
        return filterValuesList;
    }

    public Map getFilterValueMap() {
        return filterValueMap;
    }

    public void mapPersistentFilters(List filters) {
        // Cleared first, so a null list leaves no saved filter mapped.
        persistentFilterMap.clear();
        put(persistentFilterMap, filters);
    }

    public Map getPersistentFilterMap() {
        return persistentFilterMap;
    }
}
