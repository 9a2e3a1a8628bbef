/*
 * Holds one catalogue entry as values fixed at construction, and each getter returns its field
 * unchanged. Only the description is worked out on demand: getDescription() picks the entry's
 * default locale, or the JVM default when none was given, and hands it to getDescription(Locale),
 * which looks the base name up as a key in the named resource bundle on every call.
 */
package com.ralnoro.iquery.metadata.serverprop.formats;

import com.ralnoro.iquery.util.Logger;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * One format of the catalogue. Its description is read from the catalogue's description bundle,
 * under the format's base name.
 */
class SASFormatDescriptionImpl implements SASFormatDescription {

    private final SASFormatCategory _category;
    private final String _baseName;
    private final int _minWidth;
    private final int _maxWidth;
    private final int _defaultWidth;
    private final boolean _olapSupported;
    private final boolean _decimalWidthSupported;
    private final int _minDecimalWidth;
    private final int _maxDecimalWidth;
    private final int _defaultDecimalWidth;
    /**
     * Base name of the resource bundle holding the descriptions; null or empty means no lookup is
     * tried and the description is simply the base name.
     */
    private final String _descPropertiesFile;
    /**
     * Locale for getDescription() without an argument; when null, Locale.getDefault() is read at
     * each call, so a later change of the JVM default is picked up.
     */
    private final Locale _defaultLocale;
    private final String _example;
    private final boolean _isDate;
    private final boolean _isDateTime;
    private final boolean _isTime;

    /**
     * Package-private, so only code of this package creates entries; the values are stored as
     * given, with no check that the minimum, default and maximum widths are in order.
     */
    SASFormatDescriptionImpl(SASFormatCategory category, String baseName, int minWidth, int maxWidth,
        int defaultWidth, boolean olapSupported, boolean decimalWidthSupported, int minDecimalWidth,
        int maxDecimalWidth, int defaultDecimalWidth, String descPropertiesFile, Locale defaultLocale,
        String example, boolean isDate, boolean isDateTime, boolean isTime) {
        _category = category;
        _baseName = baseName;
        _minWidth = minWidth;
        _maxWidth = maxWidth;
        _defaultWidth = defaultWidth;
        _olapSupported = olapSupported;
        _decimalWidthSupported = decimalWidthSupported;
        _minDecimalWidth = minDecimalWidth;
        _maxDecimalWidth = maxDecimalWidth;
        _defaultDecimalWidth = defaultDecimalWidth;
        _descPropertiesFile = descPropertiesFile;
        _defaultLocale = defaultLocale;
        _example = example;
        _isDate = isDate;
        _isDateTime = isDateTime;
        _isTime = isTime;
    }

    public SASFormatCategory getCategory() {
        return _category;
    }

    public String getBaseName() {
        return _baseName;
    }

    public int getMinWidth() {
        return _minWidth;
    }

    public int getMaxWidth() {
        return _maxWidth;
    }

    public int getDefaultWidth() {
        return _defaultWidth;
    }

    public boolean isOlapSupported() {
        return _olapSupported;
    }

    public boolean isDecimalWidthSupported() {
        return _decimalWidthSupported;
    }

    public int getMinDecimalWidth() {
        return _minDecimalWidth;
    }

    public int getMaxDecimalWidth() {
        return _maxDecimalWidth;
    }

    public int getDefaultDecimalWidth() {
        return _defaultDecimalWidth;
    }

    public String getDescription() {
        return getDescription(_defaultLocale == null ? Locale.getDefault() : _defaultLocale);
    }

    /** The description from the bundle, or the base name when the bundle has none. */
    public String getDescription(Locale locale) {
        // Starting from the base name means that no bundle name, a missing bundle or a missing key
        // all still yield a readable description.
        String description = _baseName;
        if (_descPropertiesFile != null && _descPropertiesFile.length() > 0) {
            try {
                // The key is the base name with its case as stored; ResourceBundle.getBundle
                // caches bundles, and both a missing bundle and a missing key throw
                // MissingResourceException.
                description = ResourceBundle.getBundle(_descPropertiesFile, locale).getString(_baseName);
            } catch (MissingResourceException e) {
                // The failure is only logged at debug level, so callers get the base name and
                // never an exception.
                Logger.debug("No description for format " + _baseName + " in " + _descPropertiesFile, this); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return description;
    }

    public String getExample() {
        return _example;
    }

    public boolean isDate() {
        return _isDate;
    }

    public boolean isDateTime() {
        return _isDateTime;
    }

    public boolean isTime() {
        return _isTime;
    }

    /**
     * Returning the base name makes a list of entries display as format names.
     */
    public String toString() {
        return _baseName;
    }
}
