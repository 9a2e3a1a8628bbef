package com.ralnoro.util.xmlpersist;

import org.w3c.dom.Element;

/**
 * Writes attributes of persisted objects; a value equal to its default is left out.
 */
public final class XmlUtil {

    private XmlUtil() {
    }

    /** Sets the attribute, or leaves it out for a null value. */
    public static void setAttr(Element element, String name, String value) {
        if (value != null) {
            element.setAttribute(name, value);
        }
    }

    /**
     * The value is written as "true" or "false" only when it differs from the default, so a reader
     * must fall back to the same default.
     */
    public static void setBooleanAttr(Element element, String name, boolean value, boolean defaultValue) {
        if (value != defaultValue) {
            element.setAttribute(name, String.valueOf(value));
        }
    }

    /**
     * This overload has no default and always writes, zero included.
     */
    public static void setIntAttr(Element element, String name, int value) {
        element.setAttribute(name, String.valueOf(value));
    }

    public static void setIntAttr(Element element, String name, int value, int defaultValue) {
        if (value != defaultValue) {
            element.setAttribute(name, String.valueOf(value));
        }
    }
}
