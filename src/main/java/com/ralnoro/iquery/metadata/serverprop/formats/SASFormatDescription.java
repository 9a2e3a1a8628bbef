package com.ralnoro.iquery.metadata.serverprop.formats;

import java.util.Locale;

/**
 * What the format catalogue tells of one format: its base name, category, width limits,
 * description and example.
 */
public interface SASFormatDescription {

    SASFormatCategory getCategory();

    String getBaseName();

    /**
     * The width and decimal-width limits are the bounds for w and d in a NAMEw.d specification.
     */
    int getMinWidth();

    int getMaxWidth();

    int getDefaultWidth();

    boolean isOlapSupported();

    boolean isDecimalWidthSupported();

    /** -1 when the format takes no decimal width. */
    int getMinDecimalWidth();

    int getMaxDecimalWidth();

    int getDefaultDecimalWidth();

    /**
     * Uses the catalogue's default locale. The overload takes the caller's locale.
     */
    String getDescription();

    String getDescription(Locale locale);

    String getExample();

    boolean isDate();

    boolean isDateTime();

    boolean isTime();
}
