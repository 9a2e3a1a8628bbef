package com.ralnoro.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A value with the label shown for it, and named attributes (such as its parent).
 */
public class ValueItem {

    /** Attribute naming the parent (path, table, map) of the value. */
    public static final String PARENT = "parent";

    private Object label;
    private Object value;
    /**
     * The map is made on the first setAttribute. Attributes take no part in equals or hashCode.
     */
    private Map attributes;

    public ValueItem() {
    }

    public ValueItem(Object label, Object value) {
        this.label = label;
        this.value = value;
    }

    /** Returns the label, null when none was given. */
    public Object getLabel() {
        return label;
    }

    public void setLabel(Object label) {
        this.label = label;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setAttribute(String name, Object attribute) {
        if (attributes == null) {
            attributes = new HashMap();
        }
        attributes.put(name, attribute);
    }

    public Object getAttribute(String name) {
        return attributes == null ? null : attributes.get(name);
    }

    public boolean equals(Object o) {
        if (!(o instanceof ValueItem)) {
            return false;
        }
        ValueItem other = (ValueItem) o;
        // Label and value both count here, but hashCode uses the value alone. That stays
        // consistent, since equal items share a value.
        return Util.equal(value, other.value) && Util.equal(label, other.label);
    }

    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    public String toString() {
        // Shows the label, else the value, else "null".
        return String.valueOf(label != null ? label : value);
    }
}
