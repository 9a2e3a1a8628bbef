package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.util.Logger;

import javax.xml.parsers.SAXParser;

/**
 * The properties of a SAX parser that the model reader needs to know.
 */
public class SAXParserProperties {

    /**
     * SAX feature that is true when the parser interns names, so they may be compared with ==.
     */
    private static final String STRING_INTERNING = "http://xml.org/sax/features/string-interning";

    private final SAXParser _parser;
    private final boolean _interning;

    public SAXParserProperties(SAXParser parser) {
        _parser = parser;
        boolean interning = false;
        try {
            // Both calls may throw; any failure leaves interning off, which costs speed, not
            // correctness.
            interning = parser.getXMLReader().getFeature(STRING_INTERNING);
        }
        catch (Exception e) {
            // the feature is not recognized: names are then compared with equals()
        }
        _interning = interning;
    }

    /** True when the parser hands out element and attribute names as interned strings. */
    public boolean isParserInterningStrings() {
        return _interning;
    }

    public void logDebug() {
        if (Logger.isDebugEnabled(this)) {
            Logger.debug("SAX parser " + _parser.getClass().getName() + ", string interning: " + _interning, this);
        }
    }
}
