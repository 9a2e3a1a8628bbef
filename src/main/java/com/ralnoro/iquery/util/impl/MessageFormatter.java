package com.ralnoro.iquery.util.impl;

import java.io.Serializable;
import java.util.Locale;

/**
 * A message that is put into words only when it is shown, so that it can be shown in the
 * locale of whoever reads it. toString() gives it in the default locale.
 */
public abstract class MessageFormatter implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The message in the given locale. */
    public abstract String getMessage(Locale locale);

    /** A short description of the message (its key and arguments) for when it cannot be built. */
    public abstract String getMessageInfo();

    public String getMessage() {
        return getMessage(Locale.getDefault());
    }

    public String toString() {
        return getMessage(Locale.getDefault());
    }

    /**
     * The text of one argument in the locale: formatters and exceptions of the services are
     * localized, other objects give their toString().
     */
    protected static String localize(Object arg, Locale locale) {
        // A null argument is written as "null" rather than failing.
        if (arg == null) {
            return "null";
        }
        // A nested formatter is asked in the same locale, so a message built of formatters is in
        // one locale throughout.
        if (arg instanceof MessageFormatter) {
            return ((MessageFormatter) arg).getMessage(locale);
        }
        // This check must stay before the Throwable one, which would give getLocalizedMessage()
        // without the locale.
        if (arg instanceof com.ralnoro.iquery.IQueryServicesException) {
            return ((com.ralnoro.iquery.IQueryServicesException) arg).getMessage(locale);
        }
        if (arg instanceof Throwable) {
            return ((Throwable) arg).getLocalizedMessage();
        }
        return arg.toString();
    }
}
