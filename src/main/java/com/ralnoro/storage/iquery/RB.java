package com.ralnoro.storage.iquery;

import com.ralnoro.util.RBBase;

import java.util.Locale;

/**
 * The texts of the query adapters, read from the bundle
 * com.ralnoro.storage.iquery.Resources. Keys are given as a class prefix
 * (for example "ClassName.") and the rest of the key.
 */
public class RB extends RBBase {

    public static final String BUNDLE_NAME = "com.ralnoro.storage.iquery.Resources";

    /**
     * The one instance through which all lookups go.
     */
    private static final RB bundle = new RB();

    private RB() {
        super(BUNDLE_NAME);
    }

    /** The text of the key in the locale (the default locale for null). */
    public static String getStringResource(String key, Locale locale) {
        // A null locale means the default locale, so callers may pass null.
        return bundle.getString(key, locale == null ? Locale.getDefault() : locale);
    }

    /** The text of the key in the default locale. */
    public static String getStringResource(String key) {
        // The cast is needed because a bare null would match both the (String, Locale) and the
        // (String, String) method.
        return getStringResource(key, (Locale) null);
    }

    /** The text of prefix + key in the default locale. */
    public static String getStringResource(String prefix, String key) {
        // The key is the two parts joined, for example "ClassName." and "title" give
        // "ClassName.title".
        return getStringResource(prefix + key, (Locale) null);
    }

    /** The text of prefix + key in the locale. */
    public static String getStringResource(String prefix, String key, Locale locale) {
        return getStringResource(prefix + key, locale);
    }
}
