package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Raised when a name in the text of an expression does not identify a resource of the model.
 */
public class ResourceIdentificationException extends MetadataException {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown by the constructor of ResourceAwareStringExpression when a name resolves to nothing
     * within its scope.
     */
    public ResourceIdentificationException(MessageFormatter message) {
        super(message);
    }
}
