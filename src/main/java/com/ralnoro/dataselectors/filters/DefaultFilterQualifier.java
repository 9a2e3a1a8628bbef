/*
 * Pairs a display label with the native qualifier object it stands for. Both can be replaced after
 * construction, and toString returns the label so lists show it.
 */
package com.ralnoro.dataselectors.filters;

/**
 * A qualifier of a filter item: a label and its native object.
 */
public class DefaultFilterQualifier implements FilterQualifierInterface {

    private String label;
    private Object qualifier;

    public DefaultFilterQualifier(String label, Object qualifier) {
        this.label = label;
        this.qualifier = qualifier;
    }

    public String getQualifierLabel() {
        return label;
    }

    public void setQualifierLabel(String label) {
        this.label = label;
    }

    public Object getQualifier() {
        return qualifier;
    }

    public void setQualifier(Object qualifier) {
        this.qualifier = qualifier;
    }

    public String toString() {
        return label;
    }
}
