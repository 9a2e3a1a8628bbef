package com.ralnoro.iquery.metadata.serverprop;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A category of functions or operators (aggregates, character functions, ...). One instance per
 * name, so categories compare by reference.
 */
public final class Category {

    /**
     * Must be declared before the constants, which call getCategory during class initialization.
     * Keeps categories in the order they were first named.
     */
    private static final Map _byName = new LinkedHashMap();

    /** Aggregations of aggregated values. */
    public static final Category CAT_AGGREGATE = getCategory("AGGREGATE", "Aggregate", "Aggregations of values that are already aggregated"); //$NON-NLS-1$
    /** Aggregates that count values. */
    public static final Category CAT_COUNTING_AGGREGATE = getCategory("COUNTING_AGGREGATE", "Counting aggregate", "Aggregate functions that count values"); //$NON-NLS-1$
    /** Aggregates computed from the values themselves. */
    public static final Category CAT_NONCOUNTING_AGGREGATE = getCategory("NONCOUNTING_AGGREGATE", "Statistical aggregate", "Aggregate functions computed from the values"); //$NON-NLS-1$

    private final String _name;
    private String _label;
    private String _description;

    private Category(String name, String label, String description) {
        _name = name;
        _label = label;
        _description = description;
    }

    /** The category of this name; made when first named, with the label and description given. */
    static synchronized Category getCategory(String name, String label, String description) {
        // Later calls with a known name return the first instance and ignore their label and
        // description. The method is synchronized because every server kind shares the registry.
        Category category = (Category)_byName.get(name);
        if (category == null) {
            // A missing label becomes the name. A missing description becomes the label as given,
            // so it stays null when both are missing.
            category = new Category(name, label == null ? name : label, description == null ? label : description);
            _byName.put(name, category);
        }
        return category;
    }

    public String getName() {
        return _name;
    }

    public String getLabel() {
        return _label;
    }

    public String getDescription() {
        return _description;
    }

    public String toString() {
        return _name;
    }
}
