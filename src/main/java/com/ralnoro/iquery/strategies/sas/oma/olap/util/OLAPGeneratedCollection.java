package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Values that the OLAP generation gathers about a query, by kind: a kind holds
 * a list of keys (set with a null value, such as the filters that go to the MDX)
 * and a map of keys to values (such as the data item of a prefilter).
 */
public class OLAPGeneratedCollection {

    /**
     * Both maps are keyed by OLAPItemType. A key may sit in a kind's list and in its map at once.
     */
    private Map _lists = new HashMap();
    private Map _maps = new HashMap();

    /** Adds the key to the kind's list when value is null, else maps the key to the value. */
    public void setValue(OLAPItemType type, Object key, Object value) {
        if (value == null) {
            List list = getList(type);
            // Duplicates are dropped, so the list keeps each key once, in first-insertion order.
            if (!list.contains(key)) {
                list.add(key);
            }
        }
        else {
            Map map = (Map) _maps.get(type);
            if (map == null) {
                map = new HashMap();
                _maps.put(type, map);
            }
            // A later value for the same key replaces the earlier one. A null value never removes
            // an entry; it adds the key to the list instead.
            map.put(key, value);
        }
    }

    /** With a null key the kind's list, else the value mapped to the key (or null). */
    public Object getObjectValue(OLAPItemType type, Object key) {
        if (key == null) {
            // This is the live list, so a caller that changes it changes the collection. An
            // unknown kind gets an empty list made and stored.
            return getList(type);
        }
        Map map = (Map) _maps.get(type);
        return map == null ? null : map.get(key);
    }

    public String getStringValue(OLAPItemType type, Object key) {
        Object value = getObjectValue(type, key);
        return value == null ? null : value.toString();
    }

    /** Whether the key is in the kind's list or has a value of the kind. */
    public boolean isAValue(OLAPItemType type, Object key) {
        // Even a lookup creates and stores an empty list for a kind not seen before.
        if (getList(type).contains(key)) {
            return true;
        }
        Map map = (Map) _maps.get(type);
        return map != null && map.containsKey(key);
    }

    public void release() {
        // Drops all kinds; later calls start from empty lists and maps.
        _lists.clear();
        _maps.clear();
    }

    private List getList(OLAPItemType type) {
        List list = (List) _lists.get(type);
        if (list == null) {
            list = new ArrayList();
            _lists.put(type, list);
        }
        return list;
    }
}
