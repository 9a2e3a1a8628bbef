/*
 * Holds a saved filter's native object with the label and description shown for it. All three are
 * fixed at construction, and toString returns the label so lists show it.
 */
package com.ralnoro.dataselectors.filters;

/**
 * A saved filter that a filter model can import.
 */
public class DefaultPersistentFilter implements PersistentFilterInterface {

    private final Object filterObject;
    private final String label;
    private final String description;

    public DefaultPersistentFilter(Object filterObject, String label, String description) {
        this.filterObject = filterObject;
        this.label = label;
        this.description = description;
    }

    public Object getFilterObject() {
        return filterObject;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String toString() {
        return label;
    }
}
