package com.ralnoro.iquery.metadata;

import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.RBMessageFormatter;
import com.ralnoro.util.RBBase;

import java.util.Locale;

/**
 * The messages of the metadata layer, read from the bundle
 * com.ralnoro.iquery.metadata.Resources.
 */
public final class IQMetadataResourceBundle {

    public static final String BUNDLE_NAME = "com.ralnoro.iquery.metadata.Resources";

    /** The bundle that the metadata's messages and reasons are read from. */
    public static final RBBase defaultBundle = new RBBase(BUNDLE_NAME) {
    };

    /**
     * Never made; every member is static.
     */
    private IQMetadataResourceBundle() {
    }

    /** The text of the key in the default locale. */
    public static String getStringResource(String key) {
        return getStringResource(key, Locale.getDefault());
    }

    /** The text of the key in the locale. */
    public static String getStringResource(String key, Locale locale) {
        return defaultBundle.getString(key, locale);
    }

    /** The message of the key with its arguments, in the default locale. */
    public static String getMessageString(String key, Object[] args) {
        // The text is put into words at once, in the default locale; use getMessageFormatter to
        // leave the choice of locale to the reader.
        return getMessageFormatter(key, args).getMessage(Locale.getDefault());
    }

    /** The message of the key, to be put into words in the reader's locale. */
    public static MessageFormatter getMessageFormatter(String key) {
        // Keeps the key, not text, so the locale is chosen only when getMessage is called.
        return new RBMessageFormatter(defaultBundle, key);
    }

    public static MessageFormatter getMessageFormatter(String key, Object[] args) {
        return new RBMessageFormatter(defaultBundle, key, args);
    }
}
