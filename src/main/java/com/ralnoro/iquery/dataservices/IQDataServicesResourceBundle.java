package com.ralnoro.iquery.dataservices;

import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.RBMessageFormatter;
import com.ralnoro.util.RBBase;

import java.util.Locale;

/**
 * The messages of data retrieval, execution and data services, read from the bundle
 * com.ralnoro.iquery.dataservices.Resources.
 */
public class IQDataServicesResourceBundle extends RBBase {

    public static final String BUNDLE_NAME = "com.ralnoro.iquery.dataservices.Resources";

    /**
     * One shared instance serves all the static lookups.
     */
    public static final IQDataServicesResourceBundle defaultBundle = new IQDataServicesResourceBundle();

    protected IQDataServicesResourceBundle() {
        super(BUNDLE_NAME);
    }

    /** The text of the key in the default locale. */
    public static String getStringResource(String key) {
        // Uses the JVM's default locale at call time, not the reader's.
        return defaultBundle.getString(key, Locale.getDefault());
    }

    /** The message of the key with its arguments, in the default locale. */
    public static String getMessageString(String key, Object[] args) {
        // The arguments are filled in at once, in the default locale.
        return getMessageFormatter(key, args).getMessage(Locale.getDefault());
    }

    /** The message of the key, to be put into words in the reader's locale. */
    public static MessageFormatter getMessageFormatter(String key) {
        // The text is chosen later, in whatever locale the formatter is asked for.
        return new RBMessageFormatter(defaultBundle, key);
    }

    public static MessageFormatter getMessageFormatter(String key, Object[] args) {
        return new RBMessageFormatter(defaultBundle, key, args);
    }
}
