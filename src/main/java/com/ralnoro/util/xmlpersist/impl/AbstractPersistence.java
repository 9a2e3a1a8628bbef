package com.ralnoro.util.xmlpersist.impl;

import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.ComponentLogFactoryInterface;
import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.log.LoggerRepository;
import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.PersistenceInterface;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.RelatedObjectListsHolder;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Base of persisted objects (see {@link PersistenceInterface}): writes the element with the
 * class name, and lets subclasses add their attributes and related objects. It also gives them a
 * logger from the factory they were given.
 */
public abstract class AbstractPersistence implements PersistenceInterface, ComponentLogFactoryInterface,
        Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    /** The attribute naming the class of a written object. */
    public static final String CLASS_ATTRIBUTE = "class";

    /**
     * Not serialized: after deserialization the factory is null until set again. A clone shares
     * it.
     */
    private transient LoggerFactoryInterface loggerFactory;

    public void setLoggerFactory(LoggerFactoryInterface factory) {
        this.loggerFactory = factory;
    }

    public LoggerFactoryInterface getLoggerFactory() {
        return loggerFactory;
    }

    /** The logger of this object's class, from its logger factory. */
    public CommonLoggerInterface getLogger() {
        // The logger is looked up on every call rather than kept.
        return LoggerRepository.getLogger(getClass().getName(), loggerFactory);
    }

    public void write(Element parent, PromptsWritingContext writingContext) throws BackingStoreException {
        String name = getClass().getName();
        // The tag is the simple class name with '$' replaced by '_', because '$' is not allowed in
        // an XML name; "a.b.Outer$Inner" gives "Outer_Inner". Reading uses the class attribute,
        // not the tag.
        Element element = parent.getOwnerDocument().createElement(name.substring(name.lastIndexOf('.') + 1).replace('$', '_'));
        element.setAttribute(CLASS_ATTRIBUTE, name);
        // The element is attached before the definition is written, so subclasses work on an
        // element already in the document.
        parent.appendChild(element);
        // Subclasses never get a null context; metadata added to this fresh context is not
        // returned to the caller.
        PromptsWritingContext context = writingContext == null ? new PromptsWritingContext() : writingContext;
        writeDefinition(element, context);
        // This runs after the definition, whose related objects have already run theirs, so nested
        // objects' descriptors come before this object's.
        writeMetadataDescriptor(context);
    }

    /** Adds to the context the metadata that this object depends on; none here. */
    protected void writeMetadataDescriptor(PromptsWritingContext writingContext) {
    }

    /** Writes this object's attributes and related objects into its element. */
    protected void writeDefinition(Element element, PromptsWritingContext writingContext) throws BackingStoreException {
    }

    /**
     * Writes the objects under a new subelement named for the relationship.
     * @throws BackingStoreException when one of them cannot be persisted
     */
    protected void writeRelatedObjects(List objects, Element element, PromptsWritingContext writingContext,
            String relationshipName) throws BackingStoreException {
        // The relationship element is added even for an empty list, which then reads back as no
        // objects. A null list fails here.
        Element relationship = element.getOwnerDocument().createElement(relationshipName);
        element.appendChild(relationship);
        for (Iterator it = objects.iterator(); it.hasNext();) {
            Object object = it.next();
            // A null or non-persistable entry stops the write, but the objects before it stay
            // appended.
            if (!(object instanceof PersistenceInterface)) {
                throw new BackingStoreException("Cannot persist " + (object == null ? "null" : object.getClass().getName()));
            }
            ((PersistenceInterface) object).write(relationship, writingContext);
        }
    }

    public void consumeAttributes(AttributesProvider provider) {
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder holder) throws SAXException {
    }

    /**
     * Shallow copy: the clone shares every referenced object, the logger factory included.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
