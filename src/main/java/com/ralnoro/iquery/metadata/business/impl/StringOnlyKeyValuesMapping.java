/*
 * Stores string keys and values in insertion order and persists them as an "Items" subelement with
 * one AttributeItem per entry. set validates and copies the incoming map before replacing the
 * field, and get and clone hand out copies. consumeRelatedObjects rebuilds the map from the DOM
 * elements read under "Items".
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A persisted mapping of string keys to string values (an information map's attributes).
 * Each entry is written as an "AttributeItem" element with key and value attributes.
 */
public class StringOnlyKeyValuesMapping extends AbstractModelItem {

    private static final String ITEM = "AttributeItem";

    private Map _map = new LinkedHashMap();

    public StringOnlyKeyValuesMapping() {}

    protected String getDefinitionElementName() {
        return "StringOnlyKeyValuesMapping";
    }

    /** A copy of the mapping. */
    public Map get() {
        return new LinkedHashMap(_map);
    }

    /** Replaces the mapping by a copy of the given one; keys and values must be strings. */
    public void set(Map map) {
        // Builds a separate map and assigns it only after every entry has passed. A non-string or
        // null key or value therefore throws IllegalArgumentException and leaves the current
        // mapping as it was.
        Map copy = new LinkedHashMap();
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            if (!(e.getKey() instanceof String) || !(e.getValue() instanceof String)) {
                throw new IllegalArgumentException(getMessage("StringOnlyKeyValuesMapping.NonStringEntry.txt"));
            }
            copy.put(e.getKey(), e.getValue());
        }
        _map = copy;
    }

    public int count() {
        return _map.size();
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        // The Items subelement is created even for an empty mapping, with no AttributeItem under
        // it.
        Element items = newSubelement(thisElement, "Items");
        for (Iterator it = _map.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            Element item = newSubelement(items, ITEM);
            item.setAttribute("key", (String)e.getKey());
            item.setAttribute("value", (String)e.getValue());
        }
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        // consumeForeignObjects unwraps PersistenceProvider entries to their objects. The null
        // type skips its type check, so values other than Elements can arrive here and are skipped
        // below.
        List items = riHolder.consumeForeignObjects("Items", null);
        _map = new LinkedHashMap();
        for (int i = 0; i < items.size(); i++) {
            Object obj = items.get(i);
            // DOM getAttribute yields an empty string for a missing attribute, so such an item is
            // stored with an empty key or value. A repeated key overwrites the earlier value but
            // keeps its first position: items (a,1), (b,2), (a,3) give {a=3, b=2}.
            if (obj instanceof Element) {
                Element item = (Element)obj;
                _map.put(item.getAttribute("key"), item.getAttribute("value"));
            }
        }
    }

    public Object clone() throws CloneNotSupportedException {
        StringOnlyKeyValuesMapping clone = (StringOnlyKeyValuesMapping)super.clone();
        // Gives the clone its own map, so a later set on either object leaves the other unchanged.
        clone._map = new LinkedHashMap(_map);
        return clone;
    }
}
