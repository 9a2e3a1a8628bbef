package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A model item with an intra-model ID that identifies it within its model. A new item gets a
 * default ID made of its prefix and the model's next default ID number.
 */
public abstract class AbstractModelItemWithIdentity extends AbstractModelItem {

    private String _intraModelID;

    protected AbstractModelItemWithIdentity() {}

    protected AbstractModelItemWithIdentity(AbstractModel model) {
        super(model);
        // Items built without a model have no ID until one is set or read. For example, prefix "X"
        // with number 12 gives "X12".
        if (model != null) {
            _intraModelID = getDefaultIDPrefix() + model.newDefaultIDNumber();
        }
    }

    /** Prefix of the default IDs of this kind of item. */
    protected abstract String getDefaultIDPrefix();

    public String getIntraModelID() {
        return _intraModelID;
    }

    public String getIntraModelIdentity() {
        return _intraModelID;
    }

    /**
     * Sets the ID; it must be non-empty, hold none of the invalid characters, and be used by no
     * other item of the model.
     */
    public void setIntraModelID(String id) throws InvalidIDException {
        changeableCheck();
        if (id == null || id.length() == 0) {
            throw new InvalidIDException(getMessageFormatter("AbstractModelItemWithIdentity.EmptyID.txt"));
        }
        for (int i = 0; i < INVALID_ID_CHARS.length; i++) {
            if (id.indexOf(INVALID_ID_CHARS[i]) != -1) {
                throw new InvalidIDException(getMessageFormatter("AbstractModelItemWithIdentity.InvalidIDChars.fmt.txt",
                    new Object[]{id, new String(INVALID_ID_CHARS)}));
            }
        }
        AbstractModel model = getModel();
        // Setting the current ID again skips the duplicate lookup. Unlike result set IDs, this
        // comparison is case-sensitive.
        if (model != null && !id.equals(_intraModelID)) {
            AbstractModelItemWithIdentity other = model.getContainedItemWithID(id);
            if (other != null && other != this) {
                throw new InvalidIDException(getMessageFormatter("AbstractModelItemWithIdentity.DuplicateID.fmt.txt", new Object[]{id}));
            }
        }
        _intraModelID = id;
        // Fires even when the ID is unchanged.
        fireChangeEvent("ID changed");
    }

    public String getIdentityString() {
        return _intraModelID != null ? _intraModelID : super.getIdentityString();
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        setAttr(thisElement, "identity", _intraModelID);
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // This reads the same "identity" attribute that writeDefinition and writeExternalReference
        // write.
        _intraModelID = attrsProvider.consumeAttr("identity");
    }

    public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeExternalReferenceAttributes(attrsProvider);
        _intraModelID = attrsProvider.consumeAttr("identity");
    }

    /** An external item is written with its ID and (a reference to) the model holding it. */
    protected void writeExternalReference(Element thisElement, WritingContext writingContext) throws MetadataException {
        setAttr(thisElement, "identity", _intraModelID);
        // The model is written as "BaseModel", which consumeExternalReferenceRelatedItems reads
        // back.
        writeRelatedObject(getModel(), thisElement, writingContext, "BaseModel");
    }

    public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder) throws SAXException {
        super.consumeExternalReferenceRelatedItems(rilsHolder);
        Object model = rilsHolder.consumeObject("BaseModel");
        // Any value other than a model leaves the current model in place.
        if (model instanceof AbstractModel) {
            setModel((AbstractModel)model);
        }
    }

    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        super.readDefinitionV1(thisElement, readingContext);
        // The V1 format stores the ID under "id", not "identity".
        _intraModelID = getAttr(thisElement, "id");
    }
}
