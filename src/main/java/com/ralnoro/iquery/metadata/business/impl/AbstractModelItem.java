package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.ModelItem;

import java.beans.PropertyChangeEvent;
import java.util.List;

import org.w3c.dom.Element;

/**
 * An item held by a model: knows the model that contains it, and finds the resources that its
 * definition refers to.
 */
public abstract class AbstractModelItem extends AbstractBase implements ModelItem, Cloneable {

    private AbstractModel _model;

    protected AbstractModelItem() {}

    protected AbstractModelItem(AbstractModel model) {
        _model = model;
    }

    /** The model that contains this item; null until the item is placed in one. */
    public AbstractModel getModel() {
        return _model;
    }

    /**
     * This is package-private, so only this package can move an item to another model.
     */
    void setModel(AbstractModel model) {
        _model = model;
    }

    /**
     * Resources of the given type that this item's definition refers to: with flags 0, the
     * business items are found but not looked into; else at any depth.
     */
    public List getResources(Class resourceClass, int flags) {
        // Any flags value other than 0 searches at every depth and across other models.
        if (flags == 0) {
            return getRecursivelyReferencedItemsInDownwardDefinition(
                new Class[] { com.ralnoro.iquery.metadata.business.BusinessItem.class }, null, resourceClass);
        }
        return getResources(resourceClass, flags, true);
    }

    /**
     * Resources of the given type that this item's definition refers to. With
     * includeOtherModels false, the search stays within this item's model.
     */
    public List getResources(Class resourceClass, int flags, boolean includeOtherModels) {
        // A null boundary lets the search cross into other models.
        AbstractModel boundary = includeOtherModels ? null : getModel();
        return getRecursivelyReferencedItemsInDownwardDefinition(null, boundary, resourceClass);
    }

    /** A change of an object that this item refers to is a change of this item's definition. */
    public void propertyChange(PropertyChangeEvent event) {
        // The source is the referenced object, and any of its property changes counts as a change
        // of this item's definition.
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED, event.getSource(), null);
    }

    public String getIdentityString() {
        return getClass().getName();
    }

    /** A business object shows as its label, as selectors list it; other items as their identity. */
    public String toString() {
        // Only a live business object is asked for its label. A null label, or a non-live object,
        // shows the identity string.
        String label = this instanceof BusinessModelObject && isLive() ? ((BusinessModelObject) this).getLabel() : null;
        return label != null ? label : getIdentityString();
    }

    /** An item is written with its model. */
    boolean isReachableViaPersistenceFromGivenModel(AbstractModel model) {
        // An item without a model counts as reachable.
        return _model == null || _model == model || _model.isReachableViaPersistenceFromGivenModel(model);
    }

    /** An item is external when its model is stored outside the given model. */
    boolean isLocatedExternalToGivenModel(AbstractModel model) {
        // An item without a model is never external.
        return _model != null && _model != model && _model.isLocatedExternalToGivenModel(model);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {}

    protected void replaceDirectReferences(Object oldObject, Object newObject) {}

    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {}
}
