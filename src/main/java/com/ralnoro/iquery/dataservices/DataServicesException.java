package com.ralnoro.iquery.dataservices;

import com.ralnoro.iquery.IQueryServicesException;

import java.util.Locale;

/**
 * An error of the data services, with a reason code: 1 the query failed, 2 a value is not
 * valid for the item, 3 the expression does not parse.
 */
public class DataServicesException extends IQueryServicesException {

    /** Codes below 0 are warnings: the item still runs (-2: its expression type changes). */
    public static final int WARNING = -1;
    public static final int TYPE_CHANGE_WARNING = -2;

    private static final long serialVersionUID = 1L;

    public static final int QUERY_FAILED = 1;
    public static final int INVALID_VALUE = 2;
    public static final int INVALID_EXPRESSION = 3;

    /**
     * Kept as given; any int is accepted, including the warning codes.
     */
    private final int _reasonCode;

    public DataServicesException(String message, int reasonCode) {
        super(message);
        _reasonCode = reasonCode;
    }

    public DataServicesException(Throwable cause, String message, int reasonCode) {
        super(message, cause);
        _reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return _reasonCode;
    }

    /**
     * @param locale the locale of the text
     * @param depth how many causes to add after the message; negative adds all
     * @return the message followed by the messages of its causes, a line each
     */
    public String getDetailMessage(Locale locale, int depth) {
        // String.valueOf turns a null message into "null", where StringBuffer would throw
        // NullPointerException.
        StringBuffer text = new StringBuffer(String.valueOf(getMessage(locale)));
        Throwable cause = getCause();
        // Depth 0 gives the message alone; depth 2 adds at most two causes.
        for (int i = 0; cause != null && (depth < 0 || i < depth); i++) {
            text.append('\n').append(cause.getLocalizedMessage());
            // A cause that is its own cause ends the loop; otherwise the same line would repeat
            // until depth ran out.
            cause = cause.getCause() == cause ? null : cause.getCause();
        }
        return text.toString();
    }
}
