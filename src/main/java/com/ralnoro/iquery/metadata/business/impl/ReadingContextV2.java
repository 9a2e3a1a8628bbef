package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.services.information.MetadataServerInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Reading context for the XML V2 form of a model. A model written inside another gets its
 * own inner context.
 */
public class ReadingContextV2 extends ReadingContext {

    private Element _embeddedDataElement;
    private Map _modelsToReuse;
    private List _dstReadMods = new ArrayList();
    private List _associatedPromptSmartObjects = new ArrayList();
    private final List _innerContexts = new ArrayList();

    public ReadingContextV2(AbstractModel model) {
        super(model);
    }

    public ReadingContextV2(AbstractModel model, MetadataServerInterface metadataServer) {
        super(model, metadataServer);
    }

    public ReadingContextV2(AbstractModel model, Element embeddedDataElement) {
        super(model);
        _embeddedDataElement = embeddedDataElement;
    }

    /** The context for a model met inside this one's model. */
    ReadingContextV2 newInnerContext(AbstractModel innerModel) {
        // The inner context takes the server, the same map of models to reuse (not a copy) and the
        // current resolve flag; later changes to the outer flag do not reach it. The embedded data
        // element is not passed on.
        ReadingContextV2 inner = new ReadingContextV2(innerModel, getMetadataServer());
        inner._modelsToReuse = _modelsToReuse;
        inner.setDoResolveExternalResources(isDoResolveExternalResources());
        // Kept in creation order; trustedGetImmediateInnerModelContexts returns this list itself.
        _innerContexts.add(inner);
        return inner;
    }

    List trustedGetImmediateInnerModelContexts() {
        return _innerContexts;
    }

    public Element getEmbeddedDataElement() {
        return _embeddedDataElement;
    }

    /** Models (by their reference info) to use instead of reading the models referred to. */
    public void setModelsToReuse(Map models) {
        _modelsToReuse = models;
    }

    Map getModelsToReuse() {
        return _modelsToReuse;
    }

    public List getDSTReadMods() {
        return _dstReadMods;
    }

    void setDSTReadMods(List mods) {
        // Null is stored as an empty list, so the getter never returns null.
        _dstReadMods = mods == null ? new ArrayList() : mods;
    }

    public void setAssociatedPromptSmartObjects(List prompts) {
        _associatedPromptSmartObjects = prompts == null ? new ArrayList() : prompts;
    }

    List getAssociatedPromptSmartObjects() {
        return _associatedPromptSmartObjects;
    }

    /**
     * Resolves the external objects of the model read (the models it is based on, the
     * physical resources) and puts the resolved objects in place of the unresolved ones.
     * Returns the external objects that remain unresolved.
     */
    List replaceExternalResourcesWithinModel() throws com.ralnoro.iquery.metadata.MetadataException {
        if (isDoResolveExternalResources()) {
            new DataSelectionExternalResourceResolver(this).bindExternalResources();
        }
        // Runs even when resolving is off, so resolutions already noted are still applied.
        replaceUnresolvedReferencesWithResolvedReferences();
        return getUnresolvedObjectDefinitions();
    }
}
