package com.ralnoro.storage.editableproperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Localizable properties by key, as they come back (translated) to be set on an object: text
 * values, and nested maps for the nested lists of properties.
 */
public class PropertyMap {

    private final Map properties = new HashMap();

    /**
     * Kept apart from the text properties, so one key may name both a text and a nested map.
     */
    private final Map nested = new HashMap();

    /**
     * Makes the map of the properties of a list (for example one edited by a translator).
     */
    public PropertyMap(PropertyList list) {
        for (Iterator it = list.getEntries().iterator(); it.hasNext(); ) {
            Object entry = it.next();
            // Comments and blank lines are dropped.
            if (entry instanceof Object[]) {
                Object[] property = (Object[]) entry;
                if (property[1] instanceof PropertyList) {
                    nested.put(property[0], new PropertyMap((PropertyList) property[1]));
                } else {
                    // A later key replaces an earlier one. A null value still counts for
                    // containsProperty while getProperty returns null.
                    properties.put(property[0], property[1]);
                }
            }
        }
    }

    public boolean containsProperty(String key) {
        return properties.containsKey(key);
    }

    public String getProperty(String key) {
        return (String) properties.get(key);
    }

    public boolean containsNestedProperty(String key) {
        return nested.containsKey(key);
    }

    public PropertyMap getNestedProperties(String key) {
        return (PropertyMap) nested.get(key);
    }

    /**
     * A map holding only empty nested maps is not empty.
     */
    public boolean isEmpty() {
        return properties.isEmpty() && nested.isEmpty();
    }
}
