package com.ralnoro.util.xmlpersist;

import com.ralnoro.util.xmlpersist.impl.PersistHelper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Gives the related objects of the element being read, by relationship, to the object read from
 * it.
 */
public class RelatedObjectListsHolder {

    private final Element element;
    private final PromptsReadingContext readingContext;

    public RelatedObjectListsHolder(Element element, PromptsReadingContext readingContext) {
        this.element = element;
        this.readingContext = readingContext;
    }

    /**
     * Reads and returns the objects of the relationship, in the order written; an empty list
     * when there are none.
     */
    public List consumeObjects(String relationshipName) throws SAXException {
        List objects = new ArrayList();
        // Only direct children are searched, and the name must not be null. Every child named for
        // the relationship counts, so two such subelements give their objects joined in document
        // order.
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && relationshipName.equals(n.getNodeName())) {
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                    // Text and comment nodes, such as whitespace between elements, are skipped.
                    if (c instanceof Element) {
                        // The reading context is passed down, so nested objects share it. A child
                        // that fails ends the whole call with its SAXException.
                        objects.add(PersistHelper.read((Element) c, readingContext));
                    }
                }
            }
        }
        return objects;
    }

    public PromptsReadingContext getReadingContext() {
        return readingContext;
    }
}
