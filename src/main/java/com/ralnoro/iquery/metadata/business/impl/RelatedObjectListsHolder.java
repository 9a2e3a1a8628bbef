package com.ralnoro.iquery.metadata.business.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Holds the objects read under each relationship element of an object being read, for the
 * object to consume by relationship name. Objects that stand for non-model values (locales,
 * maps) are handed over as those values.
 */
public class RelatedObjectListsHolder {

    /**
     * Relationship name to the objects read under it, in reading order.
     */
    private final Map _lists = new HashMap();

    /** Adds the objects read under a relationship element. */
    void put(String relationshipName, List objects) {
        List list = (List)_lists.get(relationshipName);
        // The first list is copied, so later appends never change the caller's list; repeated
        // elements with one name are merged.
        if (list == null) {
            _lists.put(relationshipName, new ArrayList(objects));
        }
        else {
            list.addAll(objects);
        }
    }

    private List take(String relationshipName) {
        // Removed when taken: each relationship is consumed once, and a second consume gets an
        // empty list or null.
        List list = (List)_lists.remove(relationshipName);
        return list == null ? new ArrayList(0) : list;
    }

    /** The first object under the relationship, or null. */
    public Object consumeObject(String relationshipName) {
        List list = take(relationshipName);
        // Objects after the first are dropped.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The objects under the relationship (empty list when there are none); each must be of the
     * given type.
     */
    public List consumeObjects(String relationshipName, Class type) throws SAXException {
        // Taken before the check, so a failing type check still consumes the relationship.
        List list = take(relationshipName);
        for (int i = 0; i < list.size(); i++) {
            Object obj = list.get(i);
            // Null objects pass, and a null type skips the check.
            if (type != null && obj != null && !type.isInstance(obj)) {
                throw new SAXException(new ClassCastException(obj.getClass().getName() + " is not a " + type.getName()));
            }
        }
        return list;
    }

    /** The first non-model value under the relationship, or null. */
    public Object consumeForeignObject(String relationshipName) {
        return unwrap(consumeObject(relationshipName));
    }

    /** The non-model values under the relationship, each of the given type when one is given. */
    public List consumeForeignObjects(String relationshipName, Class type) throws SAXException {
        List list = take(relationshipName);
        List out = new ArrayList(list.size());
        for (int i = 0; i < list.size(); i++) {
            // The type is checked on the unwrapped value, not on the persistence provider.
            Object obj = unwrap(list.get(i));
            if (type != null && obj != null && !type.isInstance(obj)) {
                throw new SAXException(new ClassCastException(obj.getClass().getName() + " is not a " + type.getName()));
            }
            out.add(obj);
        }
        return out;
    }

    private static Object unwrap(Object obj) {
        return obj instanceof PersistenceProvider ? ((PersistenceProvider)obj).getObject() : obj;
    }

    /** Names of the relationships nobody consumed. */
    public List getUnconsumedNames() {
        // In no particular order.
        return new ArrayList(_lists.keySet());
    }
}
