package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Raised when the text of an expression does not follow the expression grammar.
 */
public class ParseExpressionException extends MetadataException {

    private static final long serialVersionUID = 1L;

    public ParseExpressionException(MessageFormatter message) {
        super(message);
    }

    /**
     * Keeps the parser's error as the cause; newExpression passes a ParseError or TokenError here.
     */
    public ParseExpressionException(Object message, Throwable cause) {
        super(message, cause);
    }
}
