package com.ralnoro.iquery.metadata.serverprop.formats;

import java.util.List;

/**
 * The format catalogue: the formats of each category.
 */
public interface SASFormatDescriptions {

    /** The categories of the catalogue, as SASFormatCategory objects. */
    List getCategories();

    /** The formats of a category, as SASFormatDescription objects; empty for an unknown one. */
    List getFormats(SASFormatCategory category);

    /** The format of this base name (case ignored), or null. */
    SASFormatDescription getFormatDescription(String baseName);
}
