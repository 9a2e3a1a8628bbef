package com.ralnoro.iquery.metadata.expr.iqtextparser;

/**
 * Raised when the expression text cannot be cut into tokens: a character that starts no token,
 * or a string, comment, resource or tuple name that is not closed.
 */
public class TokenError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String _messageKey;

    /**
     * Unchecked, so it passes through methods that do not declare it.
     */
    public TokenError(String bundleName, String messageKey, Object[] messageObjects) {
        // The message is formatted once here; the key is kept so callers can tell errors apart
        // without reading the text.
        super(Messages.format(bundleName, messageKey, messageObjects));
        _messageKey = messageKey;
    }

    public String getMessageKey() {
        return _messageKey;
    }
}
