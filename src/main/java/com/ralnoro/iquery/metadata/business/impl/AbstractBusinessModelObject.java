/*
 * Holds the label, description, their per-locale texts, extended attributes and hidden flag of a
 * business model object, and adds the shared logic for resource replacement, unusability reasons,
 * base-query detection, copying and XML persistence. Each setter runs changeableCheck before it
 * assigns and fires a change event after, so listeners only hear of changes that were stored.
 * Replacement and the reason methods walk the list from
 * getDirectlyReferencedItemsInDownwardDefinition and delegate to the objects in it, so their
 * results cover the whole definition. Each persistence method calls super first, so identity is
 * written or read before these fields.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.util.LocalizableString;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A business model object: an item with identity, label, description (plain and per locale)
 * and extended attributes, contained in a business model.
 */
public abstract class AbstractBusinessModelObject extends AbstractModelItemWithIdentity implements BusinessModelObject {

    /**
     * Plain label: the fallback of getLabel(Locale), and the text a new _labels is built from in
     * setLabel(String, Locale).
     */
    private String _label;
    private String _description;
    /**
     * Stays null until setLabels or setLabel(String, Locale) fills it; while it is null, every
     * locale lookup falls back to the plain label.
     */
    private LocalizableString _labels;
    private LocalizableString _descriptions;
    /**
     * Unlike the per-locale texts, this is stored as given by setExtendedAttributes and _copyFrom,
     * and clone does not replace it.
     */
    private EntityInterface _extendedAttributes;
    private boolean _hidden;

    protected AbstractBusinessModelObject() {}

    protected AbstractBusinessModelObject(AbstractBusinessModel model) {
        super(model);
    }

    public BusinessModel getBusinessModel() {
        return (BusinessModel)getModel();
    }

    /**
     * Casts without a test, so the model must be null or an AbstractBusinessModel;
     * isContainedInBusinessModel tells which.
     */
    AbstractBusinessModel getBusModel() {
        return (AbstractBusinessModel)getModel();
    }

    /** The ID across models: the model's ID, a dot, and this object's intra-model ID. */
    public String getID() {
        AbstractModel model = getModel();
        String modelID = model instanceof AbstractBusinessModel ? ((AbstractBusinessModel)model).getID() : null;
        // With model ID M1 and intra-model ID col3 the result is M1.col3; with no business model
        // or no model ID it is plain col3, and with no intra-model ID it is null.
        return modelID == null || getIntraModelID() == null ? getIntraModelID()
            : AbstractBusinessModel.getInterModelID(modelID, getIntraModelID());
    }

    public boolean isHidden() {
        return _hidden;
    }

    public void setIsHidden(boolean hidden) {
        // The check comes before the assignment, so when it does not return normally nothing is
        // stored and no event fires.
        changeableCheck();
        _hidden = hidden;
        fireChangeEvent("hidden changed");
    }

    public boolean isReadOnly() {
        // Read-only is just the inverse of isChangeable, the same test that changeableCheck
        // enforces.
        return !isChangeable();
    }

    public boolean isContainedInBusinessModel() {
        return getModel() instanceof AbstractBusinessModel;
    }

    public String getLabel() {
        // The plain getters go through unresolvedCheck; getLabels and getDescriptions do not.
        unresolvedCheck();
        return _label;
    }

    public void setLabel(String label) throws MetadataException {
        changeableCheck();
        _label = label;
        fireChangeEvent("label changed");
    }

    public String getDescription() {
        unresolvedCheck();
        return _description;
    }

    public void setDescription(String description) throws MetadataException {
        changeableCheck();
        _description = description;
        fireChangeEvent("description changed");
    }

    /** The label for the locale; the plain label when there is none for it. */
    public String getLabel(Locale locale) {
        // Falls back when _labels is null or has no text for the locale; that fallback goes
        // through getLabel, and so through unresolvedCheck.
        String out = _labels == null ? null : _labels.getText(locale);
        return out != null ? out : getLabel();
    }

    /** The description for the locale; the plain description when there is none for it. */
    public String getDescription(Locale locale) {
        String out = _descriptions == null ? null : _descriptions.getText(locale);
        return out != null ? out : getDescription();
    }

    public LocalizableString getLabels() {
        return _labels;
    }

    public void setLabels(LocalizableString labels) throws MetadataException {
        changeableCheck();
        // Keeps a clone, so later edits to the caller's LocalizableString cannot change this
        // object without a change event.
        _labels = labels == null ? null : (LocalizableString)labels.clone();
        fireChangeEvent("labels changed");
    }

    public void setLabel(String label, Locale locale) throws MetadataException {
        changeableCheck();
        if (_labels == null) {
            // The first per-locale label creates _labels from the current plain label; e.g. with
            // label Sales, setLabel("Ventes", Locale.FRENCH) builds it from Sales, then sets
            // Ventes for French, and _label stays Sales.
            _labels = new LocalizableString(_label);
        }
        _labels.setText(label, locale);
        fireChangeEvent("labels changed");
    }

    public LocalizableString getDescriptions() {
        return _descriptions;
    }

    public void setDescriptions(LocalizableString descriptions) throws MetadataException {
        changeableCheck();
        _descriptions = descriptions == null ? null : (LocalizableString)descriptions.clone();
        fireChangeEvent("descriptions changed");
    }

    public void setDescription(String description, Locale locale) throws MetadataException {
        changeableCheck();
        if (_descriptions == null) {
            // Built from the current plain description, the same way as the per-locale labels.
            _descriptions = new LocalizableString(_description);
        }
        _descriptions.setText(description, locale);
        fireChangeEvent("descriptions changed");
    }

    public EntityInterface getExtendedAttributes() {
        return _extendedAttributes;
    }

    public void setExtendedAttributes(EntityInterface attributes) throws MetadataException {
        changeableCheck();
        _extendedAttributes = attributes;
        fireChangeEvent("extended attributes changed");
    }

//---------------------------------------
//Resource replacement

    /**
     * Replaces oldResource by newResource wherever this object's definition refers to it
     * directly; when recursive, the objects it refers to replace it within theirs too.
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive)
            throws MetadataException {
        // Runs before the unresolved test, so even an unresolved object must be changeable; an
        // unresolved one then returns with no event.
        changeableCheck();
        if (isUnresolved()) {
            return;
        }
        // Read once, before the swap, so the recursive loop below visits the objects referred to
        // before replacement.
        List referenced = getDirectlyReferencedItemsInDownwardDefinition();
        if (firstIndexOfUsingEqualsEquals(referenced, oldResource) >= 0) {
            replaceDirectReferences(oldResource, newResource);
            // This object stops listening to oldResource and listens to newResource instead, so
            // changes of the new resource reach this object.
            moveListeningTo((ModelItem)oldResource, (ModelItem)newResource);
        }
        if (recursive) {
            for (int i = 0; i < referenced.size(); i++) {
                Object obj = referenced.get(i);
                // Skipping oldResource and this object itself keeps the walk from asking the old
                // resource to replace itself and from recursing into this object's own definition.
                if (obj != oldResource && obj != this && obj instanceof BusinessModelResourceReferencer) {
                    ((BusinessModelResourceReferencer)obj).replaceResource(oldResource, newResource, model, recursive);
                }
            }
        }
        // Fires even when no direct reference was replaced.
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

//---------------------------------------
//Reasons

    /** Reasons that this object, by itself, cannot be used in a query. */
    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        // An unresolved object reports only that reason, never orphaned as well.
        if (isUnresolved()) {
            reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_OBJECT_IS_UNRESOLVED, "BusinessModelObject.Unresolved.fmt.txt", new String[]{getIdentityString()}));
        }
        else if (isOrphaned()) {
            reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_OBJECT_IS_ORPHANED,
                "BusinessModelObject.Orphaned.fmt.txt", new String[]{getIdentityString()}));
        }
    }

    /**
     * Whether this data source or data item is no longer contained in its business model (nor
     * in a model it is based on): it, or the table it reads, was removed from the model.
     */
    protected boolean isOrphaned() {
        AbstractBusinessModel model = getBusModel();
        // Only data sources and data items can be orphaned; an item with no model is not orphaned.
        return (this instanceof DataSource || this instanceof DataItem) && model != null && !model.contains(true, this);
    }

    /** The reasons of this object and of the objects that its definition refers to. */
    public List getReasonsUnusable() {
        List reasons = new ArrayList();
        accumulateReasonsItemItselfIsUnusable(reasons);
        if (hasCycleInDownwardDefinition()) {
            // Returns before walking the references: on a cycle that walk would come back to this
            // object and recurse without end. The object's own reasons, added above, are kept.
            reasons.add(new Reason(this, 1, 1, "AbstractModelItem.ObjectHasCycleInItsDefinition.fmt.txt", new String[]{getIdentityString()}));
            return reasons;
        }
        List refs = getDirectlyReferencedItemsInDownwardDefinition();
        for (int i = 0; i < refs.size(); i++) {
            Object obj = refs.get(i);
            // Resources add their own full reason lists, expressions too; the test obj != this
            // stops a direct self-reference from recursing.
            if (obj instanceof BusinessModelResource && obj != this) {
                reasons.addAll(((BusinessModelResource)obj).getReasonsUnusable());
            }
            else if (obj instanceof com.ralnoro.iquery.metadata.impl.AbstractExpression) {
                reasons.addAll(((com.ralnoro.iquery.metadata.impl.AbstractExpression)obj).getReasonsUnusable());
            }
        }
        return reasons;
    }

    public boolean isUsableInQuery() {
        // Builds the whole reason list only to test it for emptiness, so the cost grows with the
        // depth of the definition.
        return getReasonsUnusable().isEmpty();
    }

    /** Reasons that this object cannot be saved. */
    protected void accumulateReasonsNotPersistable(List reasons) {
        if (hasCycleInDownwardDefinition()) {
            reasons.add(new Reason(this, 1, 1, "AbstractModelItem.ObjectHasCycleInItsDefinition.fmt.txt", new String[]{getIdentityString()}));
        }
    }

    public List getReasonsNotPersistable() {
        List reasons = new ArrayList();
        accumulateReasonsNotPersistable(reasons);
        return reasons;
    }

    /** True when the definition of this object refers, at any depth, to the given query. */
    public boolean isBasedOn(BusinessQuery query) {
        // A fresh visited list is shared by the whole recursion.
        return isBasedOn(query, new ArrayList());
    }

    private boolean isBasedOn(BusinessQuery query, List visited) {
        // Marks this object before scanning, so a cycle that leads back here is not walked again.
        visited.add(this);
        List objs = new ArrayList();
        accumulateDirectlyReferencedBaseObjects(objs);
        for (int i = 0; i < objs.size(); i++) {
            Object obj = objs.get(i);
            // Matches by identity, checked for each base object before any descent.
            if (obj == query) {
                return true;
            }
            // Descends only into business model objects not yet visited, searching by identity;
            // the first true ends the whole search.
            if (obj instanceof AbstractBusinessModelObject && firstIndexOfUsingEqualsEquals(visited, obj) < 0
                && ((AbstractBusinessModelObject)obj).isBasedOn(query, visited)) {
                return true;
            }
        }
        return false;
    }

//---------------------------------------
//Copying

    /** Checks done before copying the state of another object into this one. */
    protected void checksForCopyingFromObject(Object obj) throws MetadataException {
        changeableCheck();
        // Requires exactly the same runtime class, so copying between a class and its subclass
        // fails; the message names the source class (null for a null source) and this class.
        if (obj == null || obj.getClass() != getClass()) {
            throw new MetadataException(getMessageFormatter("AbstractBusinessModelObject.CannotCopyFromObject.fmt.txt",
                new Object[]{obj == null ? null : obj.getClass().getName(), getClass().getName()}));
        }
    }

    /** Copies label, description and extended attributes of another object of the same class. */
    protected void _copyFrom(Object obj) throws MetadataException {
        checksForCopyingFromObject(obj);
        AbstractBusinessModelObject from = (AbstractBusinessModelObject)obj;
        _label = from._label;
        _description = from._description;
        // Per-locale texts are cloned, so later edits to either object's texts do not reach the
        // other; the extended attributes are shared.
        _labels = from._labels == null ? null : (LocalizableString)from._labels.clone();
        _descriptions = from._descriptions == null ? null : (LocalizableString)from._descriptions.clone();
        _extendedAttributes = from._extendedAttributes;
        _hidden = from._hidden;
        // One event for the whole copy, after every field is assigned.
        fireChangeEvent("copied");
    }

//---------------------------------------
//Persistence

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // Attribute names are label, desc and hidden, the same names that consumeAttributes reads
        // back.
        setAttrWithEmptyDefault(thisElement, "label", _label);
        setAttrWithEmptyDefault(thisElement, "desc", _description);
        setBooleanAttr(thisElement, "hidden", _hidden, false);
        // Per-locale texts and extended attributes go into child elements named Labels, Descs and
        // ExtendedAttributes, the names that consumeRelatedObjects reads.
        writeForeignObjectUnderNewSubelement(_labels, thisElement, writingContext, "Labels");
        writeForeignObjectUnderNewSubelement(_descriptions, thisElement, writingContext, "Descs");
        writeForeignObjectUnderNewSubelement(_extendedAttributes, thisElement, writingContext, "ExtendedAttributes");
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        _label = attrsProvider.consumeAttr("label");
        _description = attrsProvider.consumeAttr("desc");
        // An absent hidden attribute reads as false.
        _hidden = attrsProvider.consumeBooleanAttr("hidden", false);
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // The casts expect the objects read under these names to be of the types written by
        // writeDefinition.
        _labels = (LocalizableString)riHolder.consumeForeignObject("Labels");
        _descriptions = (LocalizableString)riHolder.consumeForeignObject("Descs");
        _extendedAttributes = (EntityInterface)riHolder.consumeForeignObject("ExtendedAttributes");
    }

    /**
     * The older layout reads the description from the attribute description, not desc; per-locale
     * texts and the hidden flag are not read here and keep their current values.
     */
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        super.readDefinitionV1(thisElement, readingContext);
        _label = getAttr(thisElement, "label");
        _description = getAttr(thisElement, "description");
        _extendedAttributes = v1_readExtendedAttributes(thisElement);
    }

    public Object clone() throws CloneNotSupportedException {
        AbstractBusinessModelObject clone = (AbstractBusinessModelObject)super.clone();
        // The copy gets its own per-locale texts, so setLabel(String, Locale) on one object leaves
        // the other unchanged.
        clone._labels = _labels == null ? null : (LocalizableString)_labels.clone();
        clone._descriptions = _descriptions == null ? null : (LocalizableString)_descriptions.clone();
        return clone;
    }
}
