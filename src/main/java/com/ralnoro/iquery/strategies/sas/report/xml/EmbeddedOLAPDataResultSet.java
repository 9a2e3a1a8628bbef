package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.iquery.execution2.MultiDimResultSet;

import org.w3c.dom.Element;

/**
 * A multidimensional result served from the report XML; it keeps the element
 * it was read from.
 */
public class EmbeddedOLAPDataResultSet extends MultiDimResultSet {

    /**
     * The element this result was read from; setElement may replace it at any time.
     */
    private Element _element;

    public Element getElement() {
        return _element;
    }

    public void setElement(Element element) {
        _element = element;
    }
}
