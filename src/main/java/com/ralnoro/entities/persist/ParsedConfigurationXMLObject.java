package com.ralnoro.entities.persist;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The configuration of the values offered for an attribute: a fixed enumeration of values with
 * their labels, or a provider that gives them (with the kind of query it answers), and whether
 * several values may be chosen.
 */
public class ParsedConfigurationXMLObject {

    /** Gives the values of an attribute, each with its label, for a query. */
    public interface DynamicValuesProvider {
        Map getMapOfValues(Object query);
    }

    /**
     * Keeps insertion order; adding a value again replaces its label but keeps its place.
     */
    private final Map enumeration = new LinkedHashMap();
    private boolean hasEnumeration;
    private DynamicValuesProvider dynamicValuesProvider;
    private String queryType;
    private boolean multipleValuesAllowed;

    public boolean hasEnumeration() {
        return hasEnumeration;
    }

    /** The enumerated values with their labels, in order; null without an enumeration. */
    public Map getEnumerationValuesLabelsMap(Locale locale) {
        // Returns a copy, so callers cannot change the enumeration; the locale is not used.
        return hasEnumeration ? new LinkedHashMap(enumeration) : null;
    }

    /**
     * Package-private, so only code in this package can fill the object; the first value added
     * turns the enumeration on.
     */
    void addEnumerationValue(Object value, String label) {
        hasEnumeration = true;
        enumeration.put(value, label);
    }

    public DynamicValuesProvider getDynamicValuesProvider() {
        return dynamicValuesProvider;
    }

    void setDynamicValuesProvider(DynamicValuesProvider provider) {
        this.dynamicValuesProvider = provider;
    }

    public String getQueryType() {
        return queryType;
    }

    void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public boolean isMultipleValuesAllowed() {
        return multipleValuesAllowed;
    }

    void setMultipleValuesAllowed(boolean allowed) {
        this.multipleValuesAllowed = allowed;
    }
}
