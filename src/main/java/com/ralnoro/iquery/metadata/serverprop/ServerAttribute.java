package com.ralnoro.iquery.metadata.serverprop;

/**
 * A named property of a server, whose value ServerProperties gives as text.
 */
public final class ServerAttribute {

    /** The longest label a data item may have on the server. */
    public static final ServerAttribute CAPTION_LABEL_MAX_LENGTH = new ServerAttribute("CaptionLabelMaxLength"); //$NON-NLS-1$
    /** Regular expression that a data item label must match on the server. */
    public static final ServerAttribute CAPTION_LABEL_VALID_CHARS_RULE_ATTR = new ServerAttribute("CaptionLabelValidCharsRule"); //$NON-NLS-1$

    private final String _name;

    /**
     * The constructor is private, so only the two constants exist.
     */
    private ServerAttribute(String name) {
        _name = name;
    }

    /**
     * The key under which a catalogue Attribute element stores the value. getServerAttributeValue
     * looks it up by this name.
     */
    public String getName() {
        return _name;
    }

    public String toString() {
        return _name;
    }
}
