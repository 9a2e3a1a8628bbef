package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.ModelVersion;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads only the model version ("ver" attribute of the top element) of a
 * model's XML, then stops the parse by throwing a SAXException.
 */
public class XMLV2VersionHandler extends DefaultHandler {

    private ModelVersion _modelVersion;

    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
        // Only the first element is ever seen, because the throw below ends the parse.
        String ver = attrs.getValue("ver");
        _modelVersion = ver == null ? null : new ModelVersion(ver);
        // Callers must take this exception as the normal end and then read getModelVersion.
        throw new SAXException("model version read");
    }

    /** The version read; null when the top element has none. */
    public ModelVersion getModelVersion() {
        return _modelVersion;
    }
}
