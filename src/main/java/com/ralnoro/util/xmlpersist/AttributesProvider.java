package com.ralnoro.util.xmlpersist;

import org.w3c.dom.Element;

/**
 * Gives the attributes of the element being read to the object read from it.
 */
public class AttributesProvider {

    private final Element element;
    private final PromptsReadingContext readingContext;

    public AttributesProvider(Element element, PromptsReadingContext readingContext) {
        this.element = element;
        this.readingContext = readingContext;
    }

    /** The attribute's value, or null when the element has none. */
    public String consumeAttr(String name) {
        // DOM returns "" for an absent attribute, so hasAttribute is what tells absent from empty.
        // Reading removes nothing, so an attribute can be read again.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /** The attribute as true or false, or the default when it is absent. */
    public boolean consumeBooleanAttr(String name, boolean defaultValue) {
        String value = consumeAttr(name);
        // Only "true", in any case, gives true; "yes" or "" gives false.
        return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
    }

    /** The attribute as a number, or the default when it is absent or no number. */
    public int consumeIntAttr(String name, int defaultValue) {
        String value = consumeAttr(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            // " 12 " gives 12, while "1.5" or "" gives the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public PromptsReadingContext getReadingContext() {
        return readingContext;
    }
}
