package com.ralnoro.iquery.metadata;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Raised when a read-only or unresolved model object is asked to change. It is unchecked: every
 * setter of the model may raise it, through the model's changeable check.
 */
public class MetadataNotChangeableException extends IQueryServicesRuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * A code set by the thrower; this class does not read it, so thrower and catcher must agree on
     * the codes.
     */
    private final int _type;

    public MetadataNotChangeableException(MessageFormatter message, int type) {
        // The null gives no cause: this refusal does not wrap another failure.
        super(message, null);
        _type = type;
    }

    public MetadataNotChangeableException(String message, int type) {
        super(message, null);
        _type = type;
    }

    /** The kind of refusal, as the thrower gave it. */
    public int getType() {
        return _type;
    }
}
