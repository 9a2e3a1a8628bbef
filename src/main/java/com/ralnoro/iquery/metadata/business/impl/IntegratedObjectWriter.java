package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.entities.persist.EntityPersistenceUtility;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.xmlpersist.PersistenceInterface;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Writes objects of other subsystems (entities, localizable strings, persistable objects)
 * into model XML, each under a new relationship subelement, and reads them back: the XML V2
 * reader hands the elements it does not know as model objects to readForeignObject. A
 * persisted object's element names its class; any other element is handed over as it is.
 */
public class IntegratedObjectWriter {

    /**
     * These element names are shared by writing and reading; changing one makes saved XML
     * unreadable by readForeignObject.
     */
    private static final String LOCALIZABLE_STRING = "LocalizableString";
    private static final String TEXT = "Text";
    private static final String ENTITY = "Entity";

    private static final IntegratedObjectWriter INSTANCE = new IntegratedObjectWriter();

    private IntegratedObjectWriter() {}

    public static IntegratedObjectWriter getInstance() {
        return INSTANCE;
    }

    void writeUnderNewSubelement(LocalizableString string, Node parentNode, WritingContext writingContext, String newSubelementName) {
        // The object's element is a child of the relationship subelement.
        Element rel = IQModelImplUtilities.newSubelement(parentNode, newSubelementName);
        Element ls = IQModelImplUtilities.newSubelement(rel, LOCALIZABLE_STRING);
        IQModelImplUtilities.setAttr(ls, "text", string.getText());
        for (Iterator it = string.getLocales().iterator(); it.hasNext();) {
            Locale locale = (Locale)it.next();
            Element text = IQModelImplUtilities.newSubelement(ls, TEXT);
            // Locale getters give an empty string for an unset part, and getAttribute gives one
            // for a missing attribute, so the locale reads back the same.
            text.setAttribute("language", locale.getLanguage());
            text.setAttribute("country", locale.getCountry());
            text.setAttribute("variant", locale.getVariant());
            IQModelImplUtilities.setAttr(text, "text", string.getText(locale));
        }
    }

    /** An entity is kept as its XML text, the form EntityPersistenceUtility reads back. */
    void writeUnderNewSubelement(EntityInterface entity, Node parentNode, WritingContext writingContext, String newSubelementName) throws MetadataException {
        Element rel = IQModelImplUtilities.newSubelement(parentNode, newSubelementName);
        Element e = IQModelImplUtilities.newSubelement(rel, ENTITY);
        // The whole entity XML goes in as one text node, escaped by the DOM, and comes back
        // through getTextContent.
        e.appendChild(e.getOwnerDocument().createTextNode(EntityPersistenceUtility.toXML(entity)));
    }

    /** A persistable object writes its own element under the relationship subelement. */
    void writeUnderNewSubelement(PersistenceInterface object, Node parentNode, WritingContext writingContext, String newSubelementName) throws MetadataException {
        Element rel = IQModelImplUtilities.newSubelement(parentNode, newSubelementName);
        try {
            object.write(rel, new PromptsWritingContext(writingContext));
        }
        catch (Exception e) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("AbstractBase.CannotPersistNoSupportForObject.fmt.txt",
                new Object[]{object.getClass().getName()}), e);
        }
    }

    /** The object that an element written by this class stands for. */
    Object readForeignObject(Element element, ReadingContext readingContext) throws SAXException {
        String name = element.getTagName();
        try {
            // Known names are checked before the class attribute, so these two elements never
            // reach PersistenceInterface.read.
            if (LOCALIZABLE_STRING.equals(name)) {
                LocalizableString out = new LocalizableString(IQModelImplUtilities.getAttr(element, "text"));
                List texts = IQModelImplUtilities.getSubelementsNamed(element, TEXT);
                for (int i = 0; i < texts.size(); i++) {
                    Element t = (Element)texts.get(i);
                    out.setText(t.getAttribute("text"), new Locale(t.getAttribute("language"), t.getAttribute("country"), t.getAttribute("variant")));
                }
                return out;
            }
            if (ENTITY.equals(name)) {
                return EntityPersistenceUtility.createEntityFromXML(element.getTextContent());
            }
            if (!element.hasAttribute("class")) {
                // An element without a class attribute is returned as the DOM element itself.
                return element;
            }
            return PersistenceInterface.read(element, new PromptsReadingContext(readingContext, null, null));
        }
        catch (SAXException e) {
            // A SAXException passes through as it is; every other failure is wrapped, so callers
            // see only SAXException.
            throw e;
        }
        catch (Exception e) {
            throw new SAXException(e);
        }
    }
}
