package com.ralnoro.iquery.metadata.business.impl;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Walks a DOM element and hands its content to a SAX handler as parse events, so that a model
 * already parsed into a DOM reads through the same handler as one parsed with SAX.
 */
public class DOMDispenser {

    private final Element _element;
    private final DefaultHandler _handler;

    public DOMDispenser(Element element, DefaultHandler handler) {
        _element = element;
        _handler = handler;
    }

    public void walkDOMAndDispenseToHandler() throws SAXException {
        // Wrapped in document events, as a full SAX parse would be.
        _handler.startDocument();
        dispense(_element);
        _handler.endDocument();
    }

    private void dispense(Element element) throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        NamedNodeMap map = element.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Attr a = (Attr)map.item(i);
            // No namespace URI. The DOM name serves as both local and qualified name, with type
            // CDATA.
            attrs.addAttribute("", a.getName(), a.getName(), "CDATA", a.getValue());
        }
        String name = element.getTagName();
        // The tag name is passed as both local and qualified name, so handlers that read either
        // one find it.
        _handler.startElement("", name, name, attrs);
        for (Node kid = element.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
            if (kid instanceof Element) {
                dispense((Element)kid);
            }
            else if (kid.getNodeType() == Node.TEXT_NODE || kid.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Each text node becomes one characters call, so a handler may get several calls
                // for one element.
                char[] text = kid.getNodeValue().toCharArray();
                _handler.characters(text, 0, text.length);
            }
        }
        _handler.endElement("", name, name);
    }
}
