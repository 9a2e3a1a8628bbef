/*
 * Wraps a map from category to list of format descriptions and, at construction, indexes every
 * format by its upper-cased base name so lookups by name ignore case. getCategories walks the
 * global category registry and keeps only categories present in the map, so registry order is
 * kept; getFormats returns a copy of one category's list.
 */
package com.ralnoro.iquery.metadata.serverprop.formats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The format catalogue built from the catalogue file: formats by category, and by base name.
 */
class SASFormatDescriptionsImpl implements SASFormatDescriptions {

    private final Map _formatsByCategory;
    private final Map _formatsByName = new HashMap();

    SASFormatDescriptionsImpl(Map formatsByCategory) {
        _formatsByCategory = formatsByCategory;
        for (Iterator it = formatsByCategory.values().iterator(); it.hasNext();) {
            for (Iterator formats = ((List)it.next()).iterator(); formats.hasNext();) {
                SASFormatDescription format = (SASFormatDescription)formats.next();
                // A later format with the same upper-cased base name, even in another category,
                // replaces the earlier one in this index.
                _formatsByName.put(format.getBaseName().toUpperCase(), format);
            }
        }
    }

    /** The categories in the order they were first registered. */
    public List getCategories() {
        List categories = new ArrayList();
        for (Iterator it = SASFormatCategory.getCategories().iterator(); it.hasNext();) {
            Object category = it.next();
            // Registered categories with no entry in the map are left out.
            if (_formatsByCategory.containsKey(category)) {
                categories.add(category);
            }
        }
        return categories;
    }

    public List getFormats(SASFormatCategory category) {
        List formats = (List)_formatsByCategory.get(category);
        // A fresh list on each call, so callers may change it without touching the catalogue.
        return formats == null ? new ArrayList() : new ArrayList(formats);
    }

    public SASFormatDescription getFormatDescription(String baseName) {
        return baseName == null ? null : (SASFormatDescription)_formatsByName.get(baseName.toUpperCase());
    }
}
