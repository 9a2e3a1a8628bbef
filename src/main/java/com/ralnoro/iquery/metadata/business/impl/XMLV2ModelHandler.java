/*
 * Rebuilds a model's objects from SAX events using a stack with one frame per open element, where
 * the frame's kind decides how that element's children are read. An object frame consumes its
 * attributes when it starts and its related objects when it ends, after every child relationship
 * frame has filled its holder. Reading contexts pass down from parent frame to child, except that
 * a non-external inner model gets a new inner context. Persistence IDs are registered in both the
 * current and the outermost context. Elements the factory does not know are copied into a private
 * DOM and handed to the foreign-object reader.
 */
package com.ralnoro.iquery.metadata.business.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds the objects of a model from its XML V2 form.
 * <p>
 * An object element (named as in XMLV2 and created by ReadFactoryV2) consumes its attributes
 * when it starts; its child elements are relationship elements, each holding object
 * definitions, "...Use" references (ref attribute) to objects defined earlier, or elements of
 * other subsystems (read as foreign objects). When the object element ends, the object
 * consumes its related objects by relationship name. Under the model element,
 * "ExternalResources" holds the external references, read with the external-reference
 * consumers.
 */
public class XMLV2ModelHandler extends DefaultHandler {

    /**
     * Frame kinds: OBJECT is a model object, RELATIONSHIP is a named list under an object,
     * EXTERNALS is the ExternalResources list, FOREIGN is an element copied into the DOM, and SKIP
     * is a ref element or anything beneath one.
     */
    private static final int OBJECT = 0;
    private static final int RELATIONSHIP = 1;
    private static final int EXTERNALS = 2;
    private static final int FOREIGN = 3;
    private static final int SKIP = 4;

    /** One open element. */
    private static final class Frame {
        /**
         * Only some fields matter for each kind: object, external and holder for OBJECT frames,
         * objects for RELATIONSHIP and EXTERNALS frames, and foreignElement for FOREIGN frames.
         */
        int kind;
        String name;
        AbstractBase object;
        boolean external;
        ReadingContextV2 context;
        RelatedObjectListsHolder holder;
        List objects;
        Element foreignElement;
    }

    private final ReadingContextV2 _readingContext;
    /**
     * Every startElement pushes exactly one frame and every endElement pops one, so the size of
     * the stack is the depth of open elements.
     */
    private final List _stack = new ArrayList();
    private final ReadFactoryV2 _factory = ReadFactoryV2.getInstance();
    private boolean _parserIsInterningStrings;
    /**
     * This field is not cleared when a consume method throws, so a caller handling the error can
     * still ask which object failed.
     */
    private AbstractBase _objectDoingConsumption;
    /**
     * Created for the first foreign element and reused for all later ones.
     */
    private Document _foreignDocument;

    public XMLV2ModelHandler(ReadingContextV2 readingContext) {
        _readingContext = readingContext;
    }

    public void setParserIsInterningStrings(boolean interning) {
        _parserIsInterningStrings = interning;
    }

    /** The object whose consume method is running, for error messages; null between calls. */
    public AbstractBase getObjectDoingConsumption() {
        return _objectDoingConsumption;
    }

    /** The path of open elements, such as /InformationMap/ContainedItems/DataItem. */
    public String getElementLocation() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < _stack.size(); i++) {
            buf.append('/').append(((Frame)_stack.get(i)).name);
        }
        return buf.toString();
    }

    private Frame top() {
        return _stack.isEmpty() ? null : (Frame)_stack.get(_stack.size() - 1);
    }

    /**
     * The new frame inherits its parent's reading context; callers override it for the root and
     * for inner models.
     */
    private Frame push(int kind, String name) {
        Frame f = new Frame();
        f.kind = kind;
        f.name = name;
        Frame t = top();
        if (t != null) {
            f.context = t.context;
        }
        _stack.add(f);
        return f;
    }

    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
        // Uses qName when the parser supplies one and localName otherwise.
        String name = qName != null && qName.length() > 0 ? qName : localName;
        Frame parent = top();
        // The root element stands for the model the reading context already holds, so the factory
        // creates no object for it.
        if (parent == null) {
            Frame f = push(OBJECT, name);
            f.context = _readingContext;
            f.object = _readingContext.getModelBeingRead();
            startObject(f, attrs);
        }
        else if (parent.kind == OBJECT) {
            if ("ExternalResources".equals(name)) {
                Frame f = push(EXTERNALS, name);
                f.objects = new ArrayList();
            }
            else {
                Frame f = push(RELATIONSHIP, name);
                f.objects = new ArrayList();
            }
        }
        else if (parent.kind == RELATIONSHIP || parent.kind == EXTERNALS) {
            // A ref reuses an object defined earlier, so the factory is asked only when there is
            // no ref; a null from the factory marks an element of another subsystem.
            String ref = attrs.getValue("ref");
            AbstractBase obj = ref == null ? _factory.newObject(name) : null;
            if (ref != null) {
                // Looks in the parent's context first, then in the outermost one, where
                // startObject registers every ID. An unknown ref ends the parse with a
                // SAXException wrapping a NumberFormatException that carries the ref.
                Object referenced = parent.context.lookupDefinition(ref);
                if (referenced == null) {
                    referenced = _readingContext.lookupDefinition(ref);
                }
                if (referenced == null) {
                    throw new SAXException(new NumberFormatException(ref));
                }
                parent.objects.add(referenced);
                push(SKIP, name);
            }
            else if (obj != null) {
                Frame f = push(OBJECT, name);
                f.object = obj;
                f.external = parent.kind == EXTERNALS;
                // An inner model defined here reads its contents in a new inner context; an
                // external model keeps its parent's context.
                if (obj instanceof AbstractModel && !f.external) {
                    f.context = parent.context.newInnerContext((AbstractModel)obj);
                }
                // The object is added to the list before its attributes are consumed, so the
                // relationship keeps document order.
                parent.objects.add(obj);
                startObject(f, attrs);
            }
            else {
                Frame f = push(FOREIGN, name);
                f.foreignElement = newForeignElement(name, attrs);
            }
        }
        else if (parent.kind == FOREIGN) {
            Frame f = push(FOREIGN, name);
            f.foreignElement = (Element)parent.foreignElement.appendChild(newForeignElement(name, attrs));
        }
        else {
            // Anything beneath a skipped element is skipped too.
            push(SKIP, name);
        }
    }

    private void startObject(Frame f, Attributes attrs) throws SAXException {
        AbstractBase obj = f.object;
        f.holder = new RelatedObjectListsHolder();
        ReadingContextV2 ctx = f.context;
        String id = attrs.getValue("obj");
        if (id != null) {
            // Registering the ID in both contexts lets refs resolve both from inside inner models
            // and from the outer model.
            ctx.registerDefinition(id, obj);
            if (ctx != _readingContext) {
                _readingContext.registerDefinition(id, obj);
            }
        }
        if (obj instanceof AbstractModelItem && !f.external) {
            ((AbstractModelItem)obj).setModel(ctx.getModelBeingRead());
        }
        AttributesProvider provider = new AttributesProvider(attrs, ctx);
        _objectDoingConsumption = obj;
        // External references consume only their reference attributes and are noted as external
        // objects. Other objects, apart from the model the context reads, are noted as created
        // during the read.
        if (f.external) {
            obj.consumeExternalReferenceAttributes(provider);
            ctx.addExternalObject(obj);
        }
        else {
            obj.consumeAttributes(provider);
            if (obj != ctx.getModelBeingRead()) {
                ctx.addItemCreatedDuringRead(obj);
            }
        }
        _objectDoingConsumption = null;
    }

    private Element newForeignElement(String name, Attributes attrs) throws SAXException {
        try {
            if (_foreignDocument == null) {
                _foreignDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            }
        }
        catch (Exception e) {
            throw new SAXException(e);
        }
        Element e = _foreignDocument.createElement(name);
        for (int i = 0; i < attrs.getLength(); i++) {
            // Attribute names follow the same qName-then-localName rule as element names.
            String attrName = attrs.getQName(i);
            e.setAttribute(attrName != null && attrName.length() > 0 ? attrName : attrs.getLocalName(i), attrs.getValue(i));
        }
        return e;
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        Frame f = top();
        // Text is kept only inside foreign elements; text between model elements, such as
        // indentation, is dropped.
        if (f != null && f.kind == FOREIGN) {
            f.foreignElement.appendChild(_foreignDocument.createTextNode(new String(ch, start, length)));
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        Frame f = (Frame)_stack.remove(_stack.size() - 1);
        Frame parent = top();
        switch (f.kind) {
            case OBJECT:
                _objectDoingConsumption = f.object;
                // The object's related objects are complete at this point because each child
                // relationship frame ended, and stored its list in the holder, before this frame.
                if (f.external) {
                    f.object.consumeExternalReferenceRelatedItems(f.holder);
                }
                else {
                    f.object.consumeRelatedObjects(f.holder);
                }
                _objectDoingConsumption = null;
                break;
            case RELATIONSHIP:
                parent.holder.put(f.name, f.objects);
                break;
            case FOREIGN:
                // Only the outermost foreign element is read. Its whole subtree becomes one
                // object, which is added to the enclosing relationship or external list. Nested
                // foreign elements are already part of that DOM.
                if (parent.kind != FOREIGN) {
                    parent.objects.add(IntegratedObjectWriter.getInstance().readForeignObject(f.foreignElement, parent.context));
                }
                break;
            default:
                break;
        }
    }
}
