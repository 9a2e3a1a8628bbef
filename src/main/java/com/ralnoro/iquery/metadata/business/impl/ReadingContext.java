package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.services.information.MetadataServerInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ralnoro.util.xmlpersist.IntegratedReadingContext;

import org.w3c.dom.Element;

/**
 * State of one read of a model: the model being read, the objects created so far and their
 * persistence IDs, the external (unresolved) objects met, and the metadata server to resolve
 * them with. This class reads the V1 (DOM) form; ReadingContextV2 adds the V2 form.
 */
public class ReadingContext implements IntegratedReadingContext {

    private final AbstractModel _model;
    private MetadataServerInterface _metadataServer;
    /**
     * Persistence ID to object; an element seen again as a "ref" is fetched from here.
     */
    private final Map _definitions = new HashMap();
    private final List _objsCreatedDuringRead = new ArrayList();
    private final List _externalObjects = new ArrayList();
    /**
     * On by default.
     */
    private boolean _doResolveExternalResources = true;
    private DataItemActionType _dataItemUsageWhenMissing;

    public ReadingContext(AbstractModel model) {
        this(model, null);
    }

    public ReadingContext(AbstractModel model, MetadataServerInterface metadataServer) {
        _model = model;
        _metadataServer = metadataServer;
    }

    public AbstractModel getModelBeingRead() {
        return _model;
    }

    public MetadataServerInterface getMetadataServer() {
        return _metadataServer;
    }

    public boolean isDoResolveExternalResources() {
        return _doResolveExternalResources;
    }

    public void setDoResolveExternalResources(boolean doResolve) {
        _doResolveExternalResources = doResolve;
    }

    DataItemActionType getDataItemUsageWhenMissing() {
        return _dataItemUsageWhenMissing;
    }

    void setDataItemUsageWhenMissing(DataItemActionType usage) {
        _dataItemUsageWhenMissing = usage;
    }

//---------------------------------------
//Objects read

    void addItemCreatedDuringRead(AbstractBase item) {
        _objsCreatedDuringRead.add(item);
    }

    /** The objects created by this read, in creation order; the list itself, not a copy. */
    List trustedGetObjsCreatedDuringRead() {
        return _objsCreatedDuringRead;
    }

    void registerDefinition(String persistenceID, AbstractBase obj) {
        // Items without an ID are not registered and cannot be referred to; a repeated ID replaces
        // the earlier object.
        if (persistenceID != null) {
            _definitions.put(persistenceID, obj);
        }
    }

    Object lookupDefinition(String persistenceID) {
        return _definitions.get(persistenceID);
    }

    /** The object read under the persistence ID, for objects of other subsystems (prompts). */
    public Object getObject(String id) {
        return lookupDefinition(id);
    }

    /** The model item read under the given persistence ID. */
    AbstractModelItem getDefinition(String persistenceID) throws MetadataException {
        Object out = _definitions.get(persistenceID);
        // Fails both for an unknown ID and for an ID that names something other than a model item.
        if (!(out instanceof AbstractModelItem)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("ReadingContext.UndefinedPersistenceID.fmt.txt", new Object[]{persistenceID}));
        }
        return (AbstractModelItem)out;
    }

    void addExternalObject(AbstractBase obj) {
        _externalObjects.add(obj);
    }

    List trustedGetExternalObjects() {
        return _externalObjects;
    }

    /** The external objects that are still unresolved. */
    List getUnresolvedObjectDefinitions() {
        // A new list on each call, which reflects the resolved objects once resolutions are
        // applied.
        List out = new ArrayList();
        for (int i = 0; i < _externalObjects.size(); i++) {
            AbstractBase obj = (AbstractBase)_externalObjects.get(i);
            if (obj.isUnresolved()) {
                out.add(obj);
            }
        }
        return out;
    }

//---------------------------------------
//V1 (DOM) reading

    /** Reads an item definition element of the V1 form. */
    AbstractModelItem readModelElement(Element element) throws MetadataException {
        String ref = IQModelImplUtilities.getAttr(element, "ref");
        // A "ref" element refers back to an item already read, which is not read again; the
        // defining element must come before it.
        if (ref != null) {
            return getDefinition(ref);
        }
        AbstractModelItem item = _model.newModelItemForElementName(element.getTagName(), this);
        item.setModel(_model);
        // Registered before its definition is read, so references to it from inside its own
        // definition find it.
        registerDefinition(IQModelImplUtilities.getAttr(element, "id"), item);
        item.readDefinitionV1(element, this);
        return item;
    }

    /** Reads an external reference of the V1 form: an unresolved stand-in for the resource. */
    AbstractModelItem readExternalReferenceElement(Element element) throws MetadataException {
        AbstractModelItem item = _model.newModelItemForElementName(element.getTagName(), this);
        registerDefinition(IQModelImplUtilities.getAttr(element, "id"), item);
        item.readDefinitionV1(element, this);
        // Marked unresolved only after reading, so its definition is read like any other item's.
        item.setUnresolved();
        addExternalObject(item);
        return item;
    }

    /**
     * Replaces, in every object read, each external object that has been resolved (its
     * replacement noted with noteResolution) by its resolved counterpart.
     */
    void replaceUnresolvedReferencesWithResolvedReferences() {
        for (int i = 0; i < _externalObjects.size(); i++) {
            AbstractBase obj = (AbstractBase)_externalObjects.get(i);
            // Looked up by identity, since distinct unresolved objects may compare equal.
            AbstractBase resolved = (AbstractBase)_resolutions.get(obj);
            if (resolved != null) {
                replaceReferencesWith(obj, resolved);
                // The list now holds the resolved object, so it is no longer reported as
                // unresolved.
                _externalObjects.set(i, resolved);
            }
        }
        // Cleared so a later call does not apply the same resolutions again.
        _resolutions.clear();
    }

    private final Map _resolutions = new java.util.IdentityHashMap();

    /** Notes the resolved object that stands for an external (unresolved) one. */
    void noteResolution(AbstractBase unresolved, AbstractBase resolved) {
        _resolutions.put(unresolved, resolved);
    }

    /** Replaces the references to one object by references to another, in every object read. */
    void replaceReferencesWith(AbstractBase oldObject, AbstractBase newObject) {
        for (int i = 0; i < _objsCreatedDuringRead.size(); i++) {
            AbstractBase obj = (AbstractBase)_objsCreatedDuringRead.get(i);
            // The object itself is swapped in the list; only the other objects have their
            // references rewritten.
            if (obj == oldObject) {
                _objsCreatedDuringRead.set(i, newObject);
            }
            else {
                obj.replaceDirectReferences(oldObject, newObject);
            }
        }
        // The model need not be among the created objects, so it is rewritten separately, unless
        // it is the object being replaced.
        if (_model != oldObject) {
            _model.replaceDirectReferences(oldObject, newObject);
        }
        for (java.util.Iterator it = _definitions.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            // Later lookups by persistence ID then return the new object.
            if (e.getValue() == oldObject) {
                e.setValue(newObject);
            }
        }
    }
}
