package com.ralnoro.iquery.metadata;

import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Raised when an object with the same identity already stands in the model.
 */
public class DuplicateMetadataException extends MetadataException {

    private static final long serialVersionUID = 1L;

    /**
     * A code set by the thrower; this class gives it no meaning, so thrower and catcher must agree
     * on the codes.
     */
    private final int _type;

    public DuplicateMetadataException(MessageFormatter message, int type) {
        super(message);
        _type = type;
    }

    public DuplicateMetadataException(String message, int type) {
        super(message);
        _type = type;
    }

    /** The kind of duplicate, as the thrower gave it. */
    public int getType() {
        return _type;
    }
}
