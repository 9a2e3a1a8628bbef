package com.ralnoro.util.xmlpersist.impl;

import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.PersistenceInterface;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.RelatedObjectListsHolder;

import java.lang.reflect.Constructor;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads persisted objects, and normalizes the URLs they keep.
 */
public final class PersistHelper {

    /** The prefix that URLs are written with. */
    public static final String URL_PREFIX = "URL::";

    private PersistHelper() {
    }

    /** Returns the URL without the prefix it was written with; null for null. */
    public static String parseSBIPUrl(String url) {
        if (url == null) {
            return null;
        }
        String out = url.trim();
        // Repeated prefixes are all removed, with the whitespace between them: " URL:: URL::a "
        // gives "a".
        while (out.startsWith(URL_PREFIX)) {
            out = out.substring(URL_PREFIX.length()).trim();
        }
        return out;
    }

    /**
     * Makes the object of the class that the element names, and hands it the element's
     * attributes and related objects.
     * @throws SAXException when the class is missing, cannot be made or is not persistable
     */
    public static PersistenceInterface read(Element element, PromptsReadingContext readingContext) throws SAXException {
        // DOM returns "" for a missing attribute, so Class.forName fails and the element is
        // reported with its tag.
        String className = element.getAttribute(AbstractPersistence.CLASS_ATTRIBUTE);
        PersistenceInterface object;
        try {
            // The class needs a no-argument constructor. setAccessible lets it be private.
            Constructor constructor = Class.forName(className).getDeclaredConstructor();
            constructor.setAccessible(true);
            // A class that does not implement PersistenceInterface fails this cast inside the try,
            // so it too becomes a SAXException.
            object = (PersistenceInterface) constructor.newInstance();
        } catch (Exception e) {
            throw new SAXException("Cannot read the element " + element.getTagName() + " of class " + className, e);
        }
        // One context serves both the attributes and the related objects, and through the holder
        // the nested objects too.
        PromptsReadingContext context = readingContext == null ? new PromptsReadingContext() : readingContext;
        // Attributes are consumed before related objects, so consumeRelatedObjects can rely on
        // them.
        object.consumeAttributes(new AttributesProvider(element, context));
        object.consumeRelatedObjects(new RelatedObjectListsHolder(element, context));
        return object;
    }
}
