package com.ralnoro.util.xmlpersist;

import com.ralnoro.util.xmlpersist.impl.PersistHelper;

import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An object that writes itself as an XML element and is read back from it.
 * <p>
 * The element is named for the object's class and names the class in its "class" attribute; it
 * holds the object's attributes, and one subelement for each list of related objects, named for
 * the relationship, holding their elements. Reading makes the object with its no-argument
 * constructor and hands it the attributes ({@link #consumeAttributes}), then the related
 * objects ({@link #consumeRelatedObjects}).
 */
public interface PersistenceInterface {

    /** Writes the object's element under the parent, with the writing context. */
    void write(Element parent, PromptsWritingContext writingContext) throws BackingStoreException;

    /** Writes the object's element under the parent, in a context of its own. */
    default void write(Element parent) throws BackingStoreException {
        // Each call makes a new PromptsWritingContext, so nothing is shared with other writes
        // through it.
        write(parent, new PromptsWritingContext());
    }

    /** Takes the object's attributes from the element being read. */
    void consumeAttributes(AttributesProvider provider);

    /** Takes the object's related objects, read from the element's subelements. */
    void consumeRelatedObjects(RelatedObjectListsHolder holder) throws SAXException;

    /** Reads the object that the element stands for. */
    static PersistenceInterface read(Element element) throws SAXException {
        // Without an outer context, ids that refer to the outer document's objects resolve to null
        // (see PromptsReadingContext.getObject). Options and server are null as well.
        return PersistHelper.read(element, new PromptsReadingContext());
    }

    /** Reads the object that the element stands for, with the reading context. */
    static PersistenceInterface read(Element element, PromptsReadingContext readingContext) throws SAXException {
        // This is static, so it is called as PersistenceInterface.read, not through an instance.
        return PersistHelper.read(element, readingContext);
    }
}
