package com.ralnoro.iquery.metadata.business.impl;

import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Small clean-up of written XML V2: removes the persistence ID ("obj" attribute) of each
 * object definition that no reference uses. External reference IDs are kept.
 */
public class XMLV2PeepholeOptimizer {

    private final Element _element;
    private final Set _referencedIDs;

    public XMLV2PeepholeOptimizer(Element element, Set referencedIDs) {
        _element = element;
        _referencedIDs = referencedIDs;
    }

    public void optimize() {
        optimize(_element);
    }

    private void optimize(Element element) {
        String id = element.getAttribute("obj");
        // getAttribute gives "" when the attribute is absent, hence the length test. IDs starting
        // with "x" are always kept; an internal ID stays only if some reference uses it.
        if (id.length() > 0 && !id.startsWith("x") && !_referencedIDs.contains(id)) {
            element.removeAttribute("obj");
        }
        for (Node kid = element.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
            if (kid instanceof Element) {
                // The recursion is as deep as the element nesting.
                optimize((Element)kid);
            }
        }
    }
}
