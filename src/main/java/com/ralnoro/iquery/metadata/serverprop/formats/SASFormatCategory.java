package com.ralnoro.iquery.metadata.serverprop.formats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A category of formats (numeric, currency, date, ...), known by name. Categories are registered
 * once and shared, so they can be compared by reference.
 */
public final class SASFormatCategory {

    /**
     * Maps each name to its one category and is guarded by the class lock. The LinkedHashMap keeps
     * registration order, which getCategories and the catalogue's category list follow.
     */
    private static final Map _categories = new LinkedHashMap();

    /** The category of formats that users define themselves, which the catalogue does not hold. */
    public static final SASFormatCategory USER_DEFINED_CATEGORY = newCategory("UserDefined", null, null); //$NON-NLS-1$

    private final String _name;
    private final String _label;
    private final String _description;

    /**
     * Private, so every instance goes through newCategory and comparing categories by reference
     * stays valid.
     */
    private SASFormatCategory(String name, String label, String description) {
        _name = name;
        _label = label;
        _description = description;
    }

    /** The registered category of this name, or null. */
    public static synchronized SASFormatCategory getCategory(String name) {
        return (SASFormatCategory)_categories.get(name);
    }

    /** Registers a category; a name already registered gives the existing category. */
    public static synchronized SASFormatCategory newCategory(String name, String label, String description) {
        SASFormatCategory category = (SASFormatCategory)_categories.get(name);
        if (category == null) {
            category = new SASFormatCategory(name, label, description);
            _categories.put(name, category);
        }
        return category;
    }

    public static synchronized List getCategories() {
        // A copy, so callers can iterate it while other threads register categories.
        return new ArrayList(_categories.values());
    }

    public String getName() {
        return _name;
    }

    /** The label, or the name when none was given. */
    public String getLabel() {
        return _label == null ? _name : _label;
    }

    public String getDescription() {
        return _description;
    }

    public String toString() {
        return _name;
    }
}
