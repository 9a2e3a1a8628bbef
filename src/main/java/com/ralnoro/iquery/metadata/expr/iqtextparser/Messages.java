package com.ralnoro.iquery.metadata.expr.iqtextparser;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of the expression text parser, read from the bundle
 * com.ralnoro.iquery.metadata.expr.iqtextparser.Resources.
 */
public class Messages {

    private static final String BUNDLE_NAME = "com.ralnoro.iquery.metadata.expr.iqtextparser.Resources";

    private Messages() {
    }

    /** The name of the bundle that holds the parser's messages. */
    public static String getBundleName() {
        return BUNDLE_NAME;
    }

    /**
     * The message of a key in a bundle, with its arguments put in, in the default locale. A key
     * the bundle does not hold gives the key and the arguments.
     */
    static String format(String bundleName, String key, Object[] args) {
        // Arguments become strings first so that MessageFormat puts them in as given instead of
        // formatting numbers or dates itself: 1234 stays 1234, not 1,234. A null element becomes
        // "null", and a null array means no arguments.
        Object[] texts = (args == null) ? new Object[0] : new Object[args.length];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = String.valueOf(args[i]);
        }
        try {
            String pattern = ResourceBundle.getBundle(bundleName, Locale.getDefault()).getString(key);
            return MessageFormat.format(pattern, texts);
        } catch (MissingResourceException e) {
            StringBuffer sb = new StringBuffer(key);
            for (int i = 0; i < texts.length; i++) {
                sb.append(i == 0 ? ": " : ", ").append(texts[i]);
            }
            return sb.toString();
        }
    }
}
