package com.ralnoro.iquery.metadata.business.impl;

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

    public void setIntraModelID(String id) throws com.ralnoro.iquery.metadata.MetadataException {
        changeableCheck();
        _intraModelID = id;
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
        _intraModelID = attrsProvider.consumeAttr("identity");
    }

    public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeExternalReferenceAttributes(attrsProvider);
        _intraModelID = attrsProvider.consumeAttr("identity");
    }

    protected void writeExternalReference(Element thisElement, WritingContext writingContext) throws MetadataException {
        setAttr(thisElement, "identity", _intraModelID);
    }

    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        super.readDefinitionV1(thisElement, readingContext);
        _intraModelID = getAttr(thisElement, "id");
    }
}
