package com.ralnoro.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Base of the classes that read the texts of one resource bundle.
 */
public class RBBase {

    private final String bundleName;

    protected RBBase(String bundleName) {
        this.bundleName = bundleName;
    }

    public String getBundleName() {
        return bundleName;
    }

    /** Returns the bundle in the locale (the default locale for null). */
    public ResourceBundle getBundle(Locale locale) {
        // The bundle is looked up with the class loader of the concrete subclass, so it must be
        // reachable from wherever that subclass was loaded.
        return ResourceBundle.getBundle(bundleName, locale == null ? Locale.getDefault() : locale,
            getClass().getClassLoader());
    }

    /**
     * Returns the text of the key in the locale. (Named so that subclasses can offer static
     * getStringResource methods of their own.)
     * @throws java.util.MissingResourceException when the bundle or the key is missing
     */
    public String getString(String key, Locale locale) {
        return getBundle(locale).getString(key);
    }
}
