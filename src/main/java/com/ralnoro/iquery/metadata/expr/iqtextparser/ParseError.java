package com.ralnoro.iquery.metadata.expr.iqtextparser;

/**
 * Raised when the tokens of an expression text do not follow the grammar. The message is read
 * from a bundle, with the parts parsed so far and the place of the error as its arguments.
 */
public class ParseError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String _bundleName;

    private final String _messageKey;

    private final Object[] _messageObjects;

    public ParseError(String bundleName, String messageKey, Object[] messageObjects) {
        // The message is formatted once, here. The bundle, key and arguments are kept so that
        // callers can read them apart.
        super(Messages.format(bundleName, messageKey, messageObjects));
        _bundleName = bundleName;
        _messageKey = messageKey;
        _messageObjects = messageObjects;
    }

    public String getBundleName() {
        return _bundleName;
    }

    public String getMessageKey() {
        return _messageKey;
    }

    /**
     * The returned array is the field itself and is not copied.
     */
    public Object[] getMessageObjects() {
        return _messageObjects;
    }
}
