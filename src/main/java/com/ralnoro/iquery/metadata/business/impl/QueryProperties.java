package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The boolean properties of a query (return distinct values, exclude empty data...), by
 * property. A property never set reads as absent (false to the query). Each set property is
 * written as an attribute named by the property's persistent form.
 */
public class QueryProperties extends AbstractModelItem {

    /**
     * Linked map: properties are written in the order they were first set.
     */
    private final Map _values = new LinkedHashMap();

    public QueryProperties() {}

    protected String getDefinitionElementName() {
        return "QueryProperties";
    }

    /** The property's value (a Boolean); null when never set. */
    public Object get(BusinessQueryProperty key) {
        return _values.get(key);
    }

    /** Sets the property; returns true when its value changed. */
    public boolean set(BusinessQueryProperty key, boolean value) {
        // Setting a never-set property counts as a change, even when set to false.
        Object old = _values.put(key, Boolean.valueOf(value));
        return old == null || ((Boolean)old).booleanValue() != value;
    }

    /** True when some property is set (the properties are then written). */
    public boolean containsPersistableValues() {
        return !_values.isEmpty();
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        for (Iterator it = _values.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            // Only set properties are written; an absent attribute reads back as unset, not as
            // false.
            setBooleanAttr(thisElement, ((BusinessQueryProperty)e.getKey()).getPersistentForm(), ((Boolean)e.getValue()).booleanValue());
        }
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        for (Enumeration en = BusinessQueryProperty.enumeration(); en.hasMoreElements();) {
            BusinessQueryProperty p = (BusinessQueryProperty)en.nextElement();
            String value = attrsProvider.consumeAttr(p.getPersistentForm());
            if (value != null) {
                // Boolean.valueOf reads any value other than "true", in any case, as false and
                // never fails. A missing attribute leaves the property unset.
                _values.put(p, Boolean.valueOf(value.trim()));
            }
        }
    }

    public Object clone() throws CloneNotSupportedException {
        QueryProperties copy = new QueryProperties();
        // The map holds shared keys and immutable Booleans, so copying the entries is enough.
        copy._values.putAll(_values);
        return copy;
    }
}
