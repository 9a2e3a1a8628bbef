package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.util.xmlpersist.IntegratedWritingContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * State of one write of a model to XML V2. Persistence IDs, the objects written and the IDs
 * referenced are shared XML-wide by the contexts of a model and the models written inside it;
 * the model, its element, its version and its external objects belong to one context.
 * It is also the result of the write.
 */
public class WritingContext implements AbstractModel.ModelWritingResults, IntegratedWritingContext {

    /** State shared by all the contexts of one XML document. */
    private static final class XMLWide {
        /**
         * Identity maps: two equal but distinct objects get distinct IDs, and one object keeps a
         * single ID for the whole document.
         */
        final Map internalIDs = new IdentityHashMap();
        final Map externalIDs = new IdentityHashMap();
        final Map written = new IdentityHashMap();
        final Set referencedIDs = new HashSet();
        final List contexts = new ArrayList();
        final List metadataResources = new ArrayList();
        final List privateExternalPrompts = new ArrayList();
        final List referencedInfoMaps = new ArrayList();
        /**
         * One counter serves internal and external IDs, so "5" and "x6" never share a number;
         * internal IDs are plain digits, and external ones start with "x", which
         * XMLV2PeepholeOptimizer relies on to keep them.
         */
        int nextID = 1;
    }

    private final XMLWide _xml;
    private final AbstractModel _model;
    private final AbstractModel.ModelWritingInputInterface _input;
    private final WritingContext _outer;
    private final List _externalObjects = new ArrayList();
    private Element _element;
    private ModelVersion _modelVersion = ModelVersion.THIS_SOFTWARE_VERSION;
    private DataItemActionType _missingDataItemUsage;

    public WritingContext(AbstractModel model, AbstractModel.ModelWritingInputInterface input) {
        this(new XMLWide(), model, input, null);
    }

    private WritingContext(XMLWide xml, AbstractModel model, AbstractModel.ModelWritingInputInterface input, WritingContext outer) {
        _xml = xml;
        _model = model;
        _input = input;
        _outer = outer;
        // Every context registers itself so that finalizeWritingOfModels also reaches the external
        // objects noted by inner models.
        xml.contexts.add(this);
    }

    /** The model whose definition this context writes. */
    public AbstractModel getModel() {
        return _model;
    }

    public AbstractModel.ModelWritingInputInterface getInput() {
        return _input;
    }

    /** The context of the model that contains this one's model; null for the outermost. */
    public WritingContext getOuterContext() {
        return _outer;
    }

    /** The context to write the given model with: this one for the outermost model. */
    WritingContext transitionToWritingInnerModel(AbstractModel model, boolean writingOutermostModel) {
        // The context's own model also returns this context, so writing it again does not nest a
        // new context.
        if (writingOutermostModel || model == _model) {
            return this;
        }
        // The inner context shares the XML-wide state, so IDs stay unique across the document, and
        // it raises the outer version through this one.
        return new WritingContext(_xml, model, _input, this);
    }

    /** Called when an inner model's element is complete. */
    void transitionToWritingOuterModel(Element innerModelElement) {
        // An element set earlier is kept; only a context without one takes the inner model's
        // element.
        if (_element == null) {
            _element = innerModelElement;
        }
    }

    public Element getElement() {
        return _element;
    }

    void setElement(Element element) {
        _element = element;
    }

//---------------------------------------
//Persistence IDs

    String getInternalPersistenceIDFor(AbstractBase obj) {
        String id = (String)_xml.internalIDs.get(obj);
        if (id == null) {
            // Example: the first object gets "1" and the next gets "2"; asking again for the first
            // still gives "1".
            id = Integer.toString(_xml.nextID++);
            _xml.internalIDs.put(obj, id);
        }
        return id;
    }

    /** An object written as an external reference is referred to by its external ID. */
    String getInternalPersistenceIDForWritingReferenceTo(AbstractBase obj) {
        // The external ID is used only while the object has no internal ID; an object written both
        // ways is referred to by its internal ID.
        if (!_xml.internalIDs.containsKey(obj) && _xml.externalIDs.containsKey(obj)) {
            return (String)_xml.externalIDs.get(obj);
        }
        return getInternalPersistenceIDFor(obj);
    }

    void markInternalPersistenceIDReferenced(String id) {
        _xml.referencedIDs.add(id);
    }

    /** The internal IDs that some reference ("ref") in the document uses. */
    Set trustedGetInternalPersistenceIDsReferencedXMLWide() {
        return _xml.referencedIDs;
    }

    /**
     * The persistence ID by which objects of other subsystems (prompts) refer to a model object
     * written in this document; null when it is not written (yet).
     */
    public String getReference(Object object) {
        // An object not yet written yields null and is not marked, so nothing keeps its ID alive.
        if (object instanceof AbstractBase && hasBeenWritten((AbstractBase)object)) {
            String id = getInternalPersistenceIDForWritingReferenceTo((AbstractBase)object);
            // Marking makes the optimizer keep the definition's "obj" attribute.
            markInternalPersistenceIDReferenced(id);
            return id;
        }
        return null;
    }

    boolean hasBeenWritten(AbstractBase obj) {
        return _xml.written.containsKey(obj);
    }

    void markObjAsWritten(AbstractBase obj) {
        _xml.written.put(obj, Boolean.TRUE);
    }

//---------------------------------------
//External objects

    /**
     * True when the object lies outside the model being written; it is then noted, to be written
     * as an external reference when the models are finalized.
     */
    boolean testForAndAccumulateExternalObject(AbstractBase obj) {
        // The model is never external to itself; with a null model nothing counts as external.
        if (_model != null && obj != _model && obj.isLocatedExternalToGivenModel(_model)) {
            // An object is noted once per document: a later call, even from another context, still
            // returns true but adds nothing.
            if (!_xml.externalIDs.containsKey(obj)) {
                _xml.externalIDs.put(obj, "x" + _xml.nextID++);
                _externalObjects.add(obj);
            }
            return true;
        }
        return false;
    }

    String getExternalPersistenceIDFor(AbstractBase obj) {
        String id = (String)_xml.externalIDs.get(obj);
        if (id == null) {
            id = "x" + _xml.nextID++;
            _xml.externalIDs.put(obj, id);
        }
        return id;
    }

    boolean shouldWriteExternalLocation(AbstractModel model) {
        return _input == null || !_input.isWriteOperationToGetVersionOnly();
    }

    /**
     * Writes, under each model's element, the external references that its definition noted.
     * Writing a reference may note further external objects, so this runs until none is left.
     */
    void finalizeWritingOfModels() throws MetadataException {
        // Writing a reference can note new external objects in lists already drained, so passes
        // repeat until one finds nothing to do; contexts added meanwhile are reached because
        // size() is read on every step.
        boolean more = true;
        while (more) {
            more = false;
            for (int i = 0; i < _xml.contexts.size(); i++) {
                WritingContext ctx = (WritingContext)_xml.contexts.get(i);
                // Objects of a context that has no element stay in its list and are not written.
                if (!ctx._externalObjects.isEmpty() && ctx._element != null) {
                    // Copy, then clear, so that objects noted while writing go into a fresh list
                    // for the next pass.
                    List objs = new ArrayList(ctx._externalObjects);
                    ctx._externalObjects.clear();
                    Element resources = firstOrNew(ctx._element, "ExternalResources");
                    for (int j = 0; j < objs.size(); j++) {
                        AbstractBase obj = (AbstractBase)objs.get(j);
                        // an external item's model is defined before the item refers to it
                        AbstractModel model = obj instanceof AbstractModelItem ? ((AbstractModelItem)obj).getModel() : null;
                        // The item's model is written here, ahead of the item, and taken off the
                        // list so a later pass does not write it again.
                        if (model != null && !hasBeenWritten(model) && ctx.testForAndAccumulateExternalObject(model)) {
                            ctx._externalObjects.remove(model);
                            model.writeExternalReferenceUnder(resources, ctx);
                        }
                        // Objects already written, whether as a definition or as a reference, are
                        // skipped.
                        if (!hasBeenWritten(obj)) {
                            obj.writeExternalReferenceUnder(resources, ctx);
                        }
                    }
                    // Any work forces another pass, so the loop ends only after a pass in which
                    // every list is empty or lacks an element.
                    more = true;
                }
            }
        }
        // Ordering runs after all references are added, so ExternalResources can be moved too if
        // it is one of the names.
        for (int i = 0; i < _xml.contexts.size(); i++) {
            WritingContext ctx = (WritingContext)_xml.contexts.get(i);
            if (ctx._element != null && ctx._model != null) {
                orderMainSubelements(ctx._element, ctx._model.getStartingOrderOfMainSubelements());
            }
        }
    }

    /** Moves the named subelements, in the given order, in front of the others. */
    private static void orderMainSubelements(Element element, String[] names) {
        // Going backwards and inserting each at the front leaves the given order: for A, B, C,
        // first C goes in front, then B before it, then A.
        for (int i = names.length - 1; i >= 0; i--) {
            Element kid = com.ralnoro.iquery.metadata.impl.IQModelImplUtilities.getFirstSubelementNamed(element, names[i]);
            if (kid != null) {
                element.insertBefore(kid, element.getFirstChild());
            }
        }
    }

//---------------------------------------
//Version and results

    public ModelVersion getModelVersion() {
        return _modelVersion;
    }

    /** Raises the version written to the given one when it is later. */
    void adjustModelVersion(ModelVersion version) {
        // A null version changes nothing here but is still passed outward; every outer context is
        // raised too, so the outermost version is never earlier than an inner one.
        if (version != null && version.laterThan(_modelVersion)) {
            _modelVersion = version;
        }
        if (_outer != null) {
            _outer.adjustModelVersion(version);
        }
    }

    DataItemActionType getMissingDataItemUsage() {
        return _missingDataItemUsage;
    }

    void setMissingDataItemUsage(DataItemActionType usage) {
        _missingDataItemUsage = usage;
    }

    void addReferencedBriefInfoMap(MetadataInterface map) {
        // Duplicates by equals are dropped, and the first-seen order is kept.
        if (map != null && !_xml.referencedInfoMaps.contains(map)) {
            _xml.referencedInfoMaps.add(map);
        }
    }

    public void addMetadataRepositoryResource(Object resource) {
        _xml.metadataResources.add(resource);
    }

    public void addPrivateExternalPromptNeedingAssociation(Object prompt) {
        _xml.privateExternalPrompts.add(prompt);
    }

    /**
     * This is the shared list itself, so every context of the document sees the same entries.
     */
    public List getMetadataRepositoryResources() {
        return _xml.metadataResources;
    }

    public List getPrivateExternalPromptsNeedingAssociations() {
        return _xml.privateExternalPrompts;
    }

    public List getReferencedInfoMaps() {
        return _xml.referencedInfoMaps;
    }

    private static Element firstOrNew(Element parent, String name) {
        Element out = com.ralnoro.iquery.metadata.impl.IQModelImplUtilities.getFirstSubelementNamed(parent, name);
        // Reusing an existing subelement makes repeated passes add to one ExternalResources
        // element.
        return out != null ? out : com.ralnoro.iquery.metadata.impl.IQModelImplUtilities.newSubelement(parent, name);
    }
}
