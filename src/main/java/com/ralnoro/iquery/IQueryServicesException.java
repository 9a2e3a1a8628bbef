package com.ralnoro.iquery;

import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The checked exception of the query services. Its message is a plain string or a
 * MessageFormatter, which is localized when the message is asked for; it keeps its cause, and
 * may carry the Reasons that made an operation fail.
 */
public class IQueryServicesException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Holds a String, a MessageFormatter or null. Each read decides the text, so a formatter is
     * localized for the locale asked for.
     */
    private Object _message;
    private List _reasons = new ArrayList();
    private String _sasLog;

    public IQueryServicesException() {
        // The cast selects the (Object, Throwable) constructor, since a bare null would also match
        // (Throwable, String).
        this((Object) null, null);
    }

    public IQueryServicesException(String message) {
        this(message, null);
    }

    public IQueryServicesException(MessageFormatter message) {
        this(message, null);
    }

    public IQueryServicesException(Throwable cause) {
        // The cause's message is taken once, when the exception is made.
        this(cause == null ? null : cause.getLocalizedMessage(), cause);
    }

    /**
     * @param message a String, a MessageFormatter or null
     * @param cause the exception that caused this one, or null
     */
    public IQueryServicesException(Object message, Throwable cause) {
        _message = message;
        // The cause goes through initCause because the implicit super() leaves it unset; a null
        // cause leaves it settable later.
        if (cause != null) {
            initCause(cause);
        }
    }

    /** Sets the cause; callers may set the cause given to the constructor once more. */
    public synchronized Throwable initCause(Throwable cause) {
        // Giving the current cause again returns without error, where Throwable.initCause would
        // throw IllegalStateException; any other cause goes to Throwable.initCause.
        return cause != null && cause == getCause() ? this : super.initCause(cause);
    }

    /**
     * Same as (Object, Throwable), with the arguments in the other order.
     */
    public IQueryServicesException(Throwable cause, String message) {
        this(message, cause);
    }

    /** The formatter of the message, or null when the message is a plain string. */
    public MessageFormatter getMessageFormatter() {
        return (_message instanceof MessageFormatter) ? (MessageFormatter) _message : null;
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
        if (_message != null) {
            return _message.toString();
        }
        // Without a message of its own, the cause's message is used, or null when there is no
        // cause.
        return getCause() == null ? null : getCause().getLocalizedMessage();
    }

    /** Replaces the message, for instance with one that adds the errors of a log. */
    public void setMessage(MessageFormatter message) {
        _message = message;
    }

    /**
     * @param locale the locale of the text
     * @param depth how many causes to add after the message; negative adds all
     * @return the message followed by the messages of its causes, a line each
     */
    public String getDetailMessage(Locale locale, int depth) {
        // A null message shows as the text "null".
        StringBuffer text = new StringBuffer(String.valueOf(getMessage(locale)));
        Throwable cause = getCause();
        // Depth 0 gives only the message, and depth 2 adds at most two cause lines.
        for (int i = 0; cause != null && (depth < 0 || i < depth); i++) {
            text.append('\n').append(cause instanceof IQueryServicesException
                ? ((IQueryServicesException) cause).getMessage(locale) : cause.getLocalizedMessage());
            // A cause that is its own cause ends the walk.
            cause = cause.getCause() == cause ? null : cause.getCause();
        }
        return text.toString();
    }

    /** The log of the compute server that goes with the error, or null. */
    public String getSASLog() {
        return _sasLog;
    }

    public void setSASLog(String sasLog) {
        _sasLog = sasLog;
    }

    /** The first exception of the chain of causes. */
    public Throwable getRootException() {
        Throwable root = this;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }

    public Throwable getException() {
        return getCause();
    }

    public List getReasons() {
        // Returns a copy; changing it does not change the reasons.
        return new ArrayList(_reasons);
    }

    public void setReasons(List reasons) {
        // Stores a copy; null leaves no reasons.
        _reasons = reasons == null ? new ArrayList() : new ArrayList(reasons);
    }

    /** The first of the reasons, or null when there is none. */
    public com.ralnoro.iquery.metadata.business.Reason getFirstReason() {
        for (int i = 0; i < _reasons.size(); i++) {
            // Entries that are not a Reason are skipped.
            if (_reasons.get(i) instanceof com.ralnoro.iquery.metadata.business.Reason) {
                return (com.ralnoro.iquery.metadata.business.Reason) _reasons.get(i);
            }
        }
        return null;
    }

    public void setReason(Object reason) {
        // Replaces all reasons; null leaves none.
        _reasons = new ArrayList();
        if (reason != null) {
            _reasons.add(reason);
        }
    }
}
