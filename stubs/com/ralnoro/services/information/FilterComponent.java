/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information;

import java.util.ArrayList;
import java.util.List;

/**
 * A condition of a search: an attribute compared with a value, or, with aggregation set, the
 * conjunction (1) or disjunction (2) of the components added.
 */
public class FilterComponent implements java.io.Serializable {
    public static final int EQUALS = 0;
    public static final int AND = 1;
    public static final int OR = 2;

    private String attribute;
    private int comparison;
    private String value;
    private int aggregation = AND;
    private final List components = new ArrayList();

    public FilterComponent() {
    }

    public FilterComponent(String attribute, int comparison, String value) {
        this.attribute = attribute;
        this.comparison = comparison;
        this.value = value;
    }

    public void setAggregation(int aggregation) {
        this.aggregation = aggregation;
    }

    public void addComponent(FilterComponent component) {
        components.add(component);
    }

    /** Whether the object meets this condition. */
    public boolean accepts(com.ralnoro.metadata.remote.CMetadata object) throws java.rmi.RemoteException {
        if (attribute != null) {
            String actual = "Id".equals(attribute) ? object.getId() : object.getAttribute(attribute);
            return value == null ? actual == null : value.equalsIgnoreCase(actual);
        }
        boolean all = true;
        boolean any = components.isEmpty();
        for (int i = 0; i < components.size(); i++) {
            boolean ok = ((FilterComponent) components.get(i)).accepts(object);
            all &= ok;
            any |= ok;
        }
        return aggregation == OR ? any : all;
    }
}
