/*
 * An unchecked exception whose message is kept apart from Throwable's, as a string or a
 * MessageFormatter, and resolved for a locale on every request. getMessage and getLocalizedMessage
 * both use the default locale.
 */
package com.ralnoro.iquery;

import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.Locale;

/**
 * An unchecked failure of the query services, mostly a code or integrity error. The message is
 * a plain string or a MessageFormatter.
 */
public class IQueryServicesRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Object _message;

    public IQueryServicesRuntimeException(String message) {
        this(message, null);
    }

    public IQueryServicesRuntimeException(MessageFormatter message) {
        this(message, null);
    }

    public IQueryServicesRuntimeException(Throwable cause) {
        this(cause == null ? null : cause.getLocalizedMessage(), cause);
    }

    public IQueryServicesRuntimeException(Object message, Throwable cause) {
        // The superclass gets only the cause, because the overridden getMessage reads _message.
        // The cause-only constructor copies the cause's localized text as the message.
        super(cause);
        _message = message;
    }

    public String getMessage() {
        return getMessage(Locale.getDefault());
    }

    public String getLocalizedMessage() {
        return getMessage(Locale.getDefault());
    }

    public String getMessage(Locale locale) {
        if (_message instanceof MessageFormatter) {
            return ((MessageFormatter) _message).getMessage(locale);
        }
        return _message == null ? null : _message.toString();
    }
}
